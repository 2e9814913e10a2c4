package device.connection;

import app.connection.BaseConnection;
import app.connection.Connection;
import app.log.LogManager;
import app.log.Logger;
import app.stdio.LoopThread;
import device.error.ConnectionException;

import java.util.Arrays;

/**
 * 
 * Data reader is bound to a datasource and contains the background reading thread.
 */
public class DataReader 
{
	public static final Logger log = LogManager.getLogger("StdIO");
	
	/**
	 *	Minimal interface that reader listener must implement
	 */
	public interface ReaderListener
	{
		// *-- listener is a device connection besides producing the output streams for a datasource *--
	}
	
	/**
	 * 	Performs reading data from datasource.
	 */
	public class ReadThread extends LoopThread
	{
		/**
		 * One 64 KiB buffer is reused; each read is copied out before being handed on, since the
		 * next read overwrites it.
		 */
		public byte[] readBuffer = new byte[65536]; // buffer for opportunistic read
		
		public ReadThread()
		{
			// Zero is passed to the LoopThread constructor; what that number means is defined by
			// LoopThread.
			super(0);
			this.setName(name + " (read)");
		}
		
		@Override
		public void prepare() {}
		
		@Override
		public LoopState step()  throws InterruptedException 
		{
			LoopState res = LoopState.CONTINUE;
			ConnectionException exception = null;
			
			try 
			{
				int count = source.read(readBuffer, 0, readBuffer.length);
				if(count > 0)
				{
					byte[] data = Arrays.copyOfRange(readBuffer, 0, count);
					// The assembler is started lazily on the first data when assembly is needed,
					// so connections without assembly never create its thread.
					synchronized (lock)
					{
						if(listener != null)
						{
							DeviceConnection con = ((DeviceConnection)listener);
							if(con.settings.needsDataAssembly())
							{
								if(!con.assembler.isRunning()) 
								{
									con.assembler.start();
								}
								con.assembler.append(data);
							}
							else
							{
								con.onData(data, data.length);
							}
						}
                    }
				}
				else if (count < 0)
				{
					// A negative count means end of stream; the source must be a BaseConnection
					// here or the cast fails.
					BaseConnection connection = (BaseConnection) source;
					connection.getCallback();
					// Server-type sources do not turn end of stream into an error, and reading
					// continues.
					if(!connection.isServerType())
						exception = new ConnectionException(ConnectionException.ConnectionReason.CONN_CLOSED);
				}
				// if the read call returns zero bytes this is not an error
			}
			catch (ConnectionException e) 
			{
				exception = e;
			}
			
			if (exception != null)
			{
				synchronized (lock)
				{
					if(listener != null)
					{
						((DeviceConnection)listener).onError(exception);
						// The thread ends only when a listener received the error; with no
						// listener it keeps looping.
						res = LoopState.TERMINATED;
					}
                }
			}
			
			return res;
		}
		
		@Override
		public void onFinish(LoopState reason) 
		{
			log.warn(String.format("data reader thread (%s) %s", name, reason));
			
			synchronized (DataReader.this)
			{
				// A thread that was replaced by a newer one leaves the source and reference alone.
				if(readThread == null || readThread == this)
				{
					((BaseConnection) source).closeQuietly();
					clearReadThread();
				}
			}
			
			synchronized (lock)
			{
				if(listener != null)
				{
					DeviceConnection con = ((DeviceConnection)listener);
					
					if(con.getState() == ConnectionState.RECONNECTING)
					{
						// In RECONNECTING the teardown below is skipped; reconnect(true) handles
						// the restart.
						con.reconnect(true);
					}
					else
					{
						if(con.thread != null) 
						{
							con.thread.stop(); // begin the stop procedure
						}
						
						if(con.assembler != null) 
						{
							con.assembler.stop();
						}
						
						if(con.readQueue != null) 
						{
							con.readQueue.queue.clear(); // throw any remaining data
						}
						
						// ERROR is kept so the failure cause is not overwritten by STOPPED.
						if(con.getState() != ConnectionState.ERROR)
						{
							con.setState(ConnectionState.STOPPED); // at last mark itself as stopped
						}
					}
				}
			}
		}
	}
	
	/**
	 * 	A listener.
	 * */
	public ReaderListener listener;
	
	/**
	 * 	Guard for synchronising access to listener methods.
	 */
	public Object lock;
	
	/**
	 * 	Main reading thread. 
	 */
	public ReadThread readThread;
    
	/**
	 * 	Main data source.
	 */
	public Connection source;
	
	/**
	 * 	Ancestor thread name.
	 */
	public String name;
	
	/**
	 * 	Creates datareader.
	 */
	public DataReader(ReaderListener listener, Connection source, String name)
	{
		if(listener == null)
		{
			throw new IllegalArgumentException("No listener!");
		}
		if(source == null)
		{
			throw new IllegalArgumentException("No datasource!");
		}
		
		this.lock = new Object();
		this.source = source;
		
		this.readThread = null;
		this.name = name;
		
		this.listener = listener;
	}
	
	/**
	 *	Assigns a new listener, thread-safe.
	 */
	public void setListener(ReaderListener listener)
	{
		synchronized (lock)
		{
			this.listener = listener;
		}
	}
	
	/**
	 *	Synchronizes existence of {@link #readThread}.
	 */
	public synchronized boolean isRunning()
	{
		return this.readThread != null;
	}

	/**
	 *	Clears {@link #readThread}. 
	 */
	public final synchronized void clearReadThread()
	{
		this.readThread = null;
	}

	/*
	 * 	Starts the datasource reading thread. 
	 */
	public synchronized void start()
	{
		if(this.readThread == null)
		{
			log.warn(String.format("start data reader thread (%s)", name));
			
			this.readThread = new ReadThread();
			this.readThread.start();
		}
		else
		{
			log.warn(String.format("start data reader thread (%s) skipped - already running", name));
		}
	}
	
	/**
	 * 	Stopes the datasource reading thread.
	 */
	public synchronized void stop()
	{
		if(this.readThread != null) 
		{
			this.readThread.interrupt();
			this.readThread = null;
		}
	}
}
