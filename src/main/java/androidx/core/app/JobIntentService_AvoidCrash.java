/*
 * Replaces the package-private dequeueWork of JobIntentService. A SecurityException thrown while
 * taking the next work item ends the queue with null instead of crashing the service.
 */
package androidx.core.app;

/**
 * A JobIntentService that survives the SecurityException that the job scheduler may throw on
 * Android O and later when a finished job's work is taken (the work is then treated as done).
 * It lives in androidx.core.app because dequeueWork() is package-private there.
 */
public abstract class JobIntentService_AvoidCrash extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
