/*
 * Handed to the ZXing scanner as the callback for a scan that ends without data. finish reports a
 * cancel to the manager's listener with an INTERNAL result that carries the input type, then
 * clears the engine's state.
 */
package scan.manager;

import app.config.AppConfig;
import app.scanner.ZxingScanner;
import scan.model.ScanPayload;

public class ScanFinisher implements ScanPayload {
    public final ScanManager manager;
    public final AppConfig.InputSource inputType;

    public ScanFinisher(ScanManager mgr, AppConfig.InputSource source) {
        manager = mgr;
        inputType = source;
    }

    public void finish(){
        // send event
        ScanResult result = new ScanResult(inputType);
        result.sourceType = ScanManager.ScanSource.INTERNAL;
        if (manager.listener != null) {
            manager.listener.onScanCanceled(result);
        }
        // clear the state of the scanner engine
        ZxingScanner scanner = (ZxingScanner) manager.engine;
        scanner.clear();
    }
}
