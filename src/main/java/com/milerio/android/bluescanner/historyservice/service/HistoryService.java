/*
 * Bound Android service that owns the history state and the processor that sends scan data.
 * onCreate builds a HistoryState from the StdIOServiceManager singleton and this service.
 * startProcessSendScanData then creates and starts an ActionProcessor over that state, and
 * addScanData hands scan results to it. shutdown, which onDestroy also calls, cancels buffered
 * work, unregisters the processor's callback receiver and drops the processor. Clients in the same
 * process reach the instance through LocalBinder.getService, and must start the process before
 * adding data.
 */
package com.milerio.android.bluescanner.historyservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import scan.manager.ScanResult;
import app.action.processor.ActionProcessor;
import app.action.processor.ActionProcessorBase;
import app.action.processor.HistoryListener;
import app.action.processor.HistoryState;
import app.history.client.CallbackContract;
import app.history.client.ConnectionException;
import c.d.a.f.editor.StdIOServiceManager;
import app.log.LogManager;
import app.log.Logger;

public class HistoryService extends Service implements CallbackContract {
    public static final Logger LOG = LogManager.getLogger("TEC-IT HistoryService");
    /**
     * onBind returns this single binder, so every binding client gets the same LocalBinder and,
     * through it, this same service instance.
     */
    public final IBinder binder = new HistoryService.LocalBinder();
    /**
     * Taken from the singleton when the service object is built, and passed to the HistoryState in
     * onCreate, so both share one StdIOServiceManager.
     */
    public StdIOServiceManager dataStore = StdIOServiceManager.getInstance();
    /**
     * Null until onCreate runs, and ActionProcessor.create receives whatever this holds at that
     * moment.
     */
    public HistoryState historyState = null;
    /**
     * Null until startProcessSendScanData and again after shutdown; cancelProcess, shutdown and
     * addScanData all check it before use.
     */
    public HistoryListener processor = null;

    /**
     * Casts the listener to ActionProcessorBase to reach its history buffer and cancels everything
     * queued there; the processor itself stays set, and with no processor only a warning is
     * logged.
     */
    public void cancelProcess() {
        LOG.warn("+++ %s.cancelProcess", HistoryService.class.getSimpleName());
        if (processor != null) {
            ActionProcessorBase processorBase = (ActionProcessorBase) processor;
            ActionProcessorBase.LOG.warn("+++ %s.cancel", processorBase.getClass().getSimpleName());
            processorBase.history.getHistoryBuffer().cancelAll();
        } else {
            LOG.warn("+++ cancelProcess: m_processor == null");
        }
    }

    public HistoryState getHistoryState() {
        LOG.warn("+++ %s.getHistoryState", HistoryService.class.getSimpleName());
        return historyState;
    }

    public StdIOServiceManager getDataStore() {
        return dataStore;
    }

    /**
     * Order matters: pending work is cancelled first, then the callback receiver is unregistered
     * so no further callbacks reach the processor, and only then is the reference cleared, after
     * which addScanData throws. A second call only logs.
     */
    public void shutdown() {
        LOG.warn("+++ %s.shutdown", HistoryService.class.getSimpleName());
        cancelProcess();
        if (processor != null) {
            ActionProcessorBase.CallbackReceiver.unregisterCallback(((ActionProcessorBase) processor).callbackReceiver);
            processor = null;
        } else {
            LOG.warn("+++ shutdown: m_processor == null");
        }
    }

    public void startProcessSendScanData() {
        LOG.warn("+++ %s.startProcess_SendScanData", HistoryService.class.getSimpleName());
        // The new processor is started at once, so it runs before any addScanData call can reach
        // it.
        processor = ActionProcessor.create(this, historyState);
        ((ActionProcessor) processor).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOG.warn("+++ %s.onBind", HistoryService.class.getSimpleName());
        return binder;
    }

    @Override
    public void onCreate() {
        LOG.warn("+++ %s.onCreate", HistoryService.class.getSimpleName());
        super.onCreate();
        historyState = new HistoryState(dataStore, this);
    }

    @Override
    public void onDestroy() {
        LOG.warn("+++ %s.onDestroy", HistoryService.class.getSimpleName());
        shutdown();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.warn("+++ %s.onStartCommand", HistoryService.class.getSimpleName());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects data with a ConnectionException when no processor is running or when the listener is
     * not an ActionProcessor; the message carries the scan result for diagnosis.
     */
    public void addScanData(ScanResult scanResult) throws ConnectionException {
        LOG.warn("+++ %s.addScanData", HistoryService.class.getSimpleName());
        if (processor == null) {
            throw new ConnectionException(String.format(
                    "Internal Error in addScanData: Process not started, yet. Data=%s", scanResult));
        } else if (!(processor instanceof ActionProcessor)) {
           throw new ConnectionException(String.format(
                   "Internal Error in addScanData: Invalid call addScanData for processor %s. Data=%s",
                    processor.getClass().getSimpleName(), scanResult));
        }
        ActionProcessor actionProcessor = (ActionProcessor)processor;
        actionProcessor.addScanData(scanResult);
    }


    /***********************************************************************************************
     * LocalBinder
     **********************************************************************************************/
    public class LocalBinder extends Binder {
        public HistoryService getService() {
            return HistoryService.this;
        }
    }
}
