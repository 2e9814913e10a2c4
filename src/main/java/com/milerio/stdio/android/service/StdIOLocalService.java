/*
 * Keeps a list of device sessions for clients bound in the same process and exposes each one by an
 * integer handle equal to its index in that list. Every handle operation first checks the handle,
 * then calls into the Session, and turns the Session's checked exceptions into a Response carrying
 * the error instead of throwing. All sessions share one ThreadSafeListener, which a bound client
 * can give a CallbackHandler through addListener. Destroying the service releases every session
 * and disconnects that listener.
 */
package com.milerio.stdio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.log.LogManager;
import app.log.Logger;
import device.connection.DeviceSettings;
import com.core.stdio.device.Session;
import device.error.DeviceNotConfiguredException;
import device.error.DeviceNotStartedException;
import device.error.DeviceNotStoppedException;
import device.error.InvalidHandleException;
import device.error.NoClientConnectedApiException;
import device.error.UnexpectedException;
import app.stdio.platform.Response;
import app.stdio.service.CallbackHandler;
import app.stdio.service.ThreadSafeListener;

import java.util.ArrayList;
import java.util.List;

public class StdIOLocalService extends Service {
  /**
   * Returned from onBind so that a client in the same process can reach this service instance
   * directly.
   */
  public class LocalBinder extends Binder {
    public StdIOLocalService getService() {
      return StdIOLocalService.this;
    }
  }
  
  
  public static final Logger logger = LogManager.getLogger("StdIO");
  
  /**
   * Handed to every Session created here; closeAll sets it to null, and after that addListener has
   * no effect.
   */
  public ThreadSafeListener dispatcher = new ThreadSafeListener();
  public final IBinder binder = new LocalBinder();
  /**
   * A handle is an index into this list. Entries are replaced in place or cleared all at once,
   * never removed one by one, so a handle keeps pointing at the same slot.
   */
  public List<Session> sessions = new ArrayList<Session>();
  /**
   * Counts successful opens; neither closeHandle nor closeAll lowers it.
   */
  public int handleCount = 0;
  
  
  /**
   * Releases every non-null session before clearing the list, so no handle issued before this call
   * passes the handle check afterwards.
   */
  public void closeAll() {
    for (Session session : sessions)
      if (session != null)
        session.release();
    
    sessions.clear();
    
    // Nulling the field means the disconnect notice is sent once, and a second call skips it.
    if (dispatcher != null) {
      dispatcher.onServiceDisconnected();
      dispatcher = null;
    }
  }

  public Response getHandleInfo(int handle) {
    if (!isValidHandle(handle))
      return new Response(new InvalidHandleException());
    else
      return new Response(sessions.get(handle).getInfo());
  }

  public Response getHandleResult(int handle) {
    if (!isValidHandle(handle))
      return new Response(new InvalidHandleException());

    int result;
    try {
      result = sessions.get(handle).getResult();
    } catch(DeviceNotStartedException e) {
      return new Response(e);
    }
    
    return new Response(result);
  }

  public Response flushHandle(int handle) {
    if (!isValidHandle(handle))
      return new Response(new InvalidHandleException());
    
    try {
      sessions.get(handle).flush();
    } catch (DeviceNotConfiguredException e) {
      return new Response(e);
    } catch (DeviceNotStoppedException e) {
      return new Response(e);
    }
    
    return new Response();
  }

  public Response closeHandle(int handle) {
    if (!isValidHandle(handle))
      return new Response(new InvalidHandleException());
    
    try {
      sessions.get(handle).close();
    } catch (DeviceNotStartedException e) {
      return new Response(e);
    }
    
    return new Response();
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    logger.warn("bind service");
    return binder;
  }
  
  @Override
  public void onCreate() {
  }
  
  @Override
  public void onDestroy() {
    logger.warn("destroy service");
    closeAll();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    logger.warn("start service");
    // START_STICKY asks the system to recreate the service if its process is killed after the
    // service was started.
    return START_STICKY;
  }

  public void addListener(CallbackHandler listener) {
    if (dispatcher != null) {
      dispatcher.setHandler(listener);
    }
  }

  public boolean isValidHandle(int handle) {
    // Accepts a handle only when it is in the range 0 to size - 1 and its entry is non-null. For
    // example, with two sessions, handles 0 and 1 pass, while 2 and -1 fail.
    return 
    (handle >= 0 && handle < sessions.size()) 
    && (sessions.get(handle)!=null);
  }

  public Response openHandle(DeviceSettings deviceSettings) {
    // The next free index becomes the new handle: with three sessions open, the new one gets
    // handle 3.
    int handle = sessions.size();
    Session session = new Session(handle, deviceSettings, dispatcher);
    if (sessions.add(session)) {
      handleCount ++;
      return new Response(handle); 
    } else
      return new Response(new UnexpectedException());
  }
  
  public Response replaceHandle(int handle, DeviceSettings deviceSettings) {
    if (!isValidHandle(handle))
      return new Response(new InvalidHandleException());
    
    // Only a session in a stopped or error state may be swapped, so a running session is never
    // released here.
    if (!sessions.get(handle).getInfo().isStoppedOrError())
      return new Response(new DeviceNotStoppedException());
    
    Session currentSession = sessions.get(handle);
    // The replacement is built with the same index, so clients that hold this handle now reach the
    // new session.
    Session newSession = new Session(handle, deviceSettings, dispatcher);
    currentSession.release();
    sessions.set(handle, newSession);
    
    return new Response();
  }

  public Response readBytes(int handle, boolean sync) {
    if (!isValidHandle(handle))
      return new Response(new InvalidHandleException());
    
    byte[] result;
    try {
      result = sessions.get(handle).read(sync);
    } catch (DeviceNotStartedException e) {
      return new Response(e);
    }
    
    return new Response(result);
  }

  public Response writeBytes(int handle, byte[] content, String charset) {
    if (!isValidHandle(handle))
      return new Response(new InvalidHandleException());
    
    try {
      sessions.get(handle).write(content, charset);
      
    } catch (DeviceNotStartedException e) {
      return new Response(e);
      
    } catch (NoClientConnectedApiException e) {
      return new Response(e);
    }
    
    return new Response();
  }
}
