package app.stdio;

/**
 * Process loop thread helper class. 
 */
public abstract class LoopThread extends Thread
{
    /**
     * Loop States.
     */
    public enum LoopState
    {
        CONTINUE, 
        DONE, 
        TERMINATED
    }
    
    public int interval = 0;
    
    /**
     * Constructor.
     * 
     * @param interval the loop interval
     */
    public LoopThread(int interval)
    {
        this.interval = interval;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Thread#run()
     */
    public void run()
    {
        // Runs prepare once, then calls step until it returns anything other than CONTINUE or the
        // thread is interrupted; onFinish always receives the final state.
        LoopState state;
        prepare();
        do
        {
            try
            {
                state = step();
                // Clears the interrupt flag, so an interrupt raised during step still ends the
                // loop as TERMINATED.
                if (Thread.interrupted())
                    throw new InterruptedException();
                // Sleeps only between CONTINUE steps; an interval of zero or less runs steps back
                // to back.
                if (state == LoopState.CONTINUE && interval > 0)
                    sleep(interval);
            }
            catch (InterruptedException iex)
            {
                state = LoopState.TERMINATED;
            }
        }
        while (state == LoopState.CONTINUE);
        
        onFinish(state);
    }
    
    /**
     * Prepare loop step callback
     */
    public abstract void prepare();
    
    /**
     * Loop step callback
     * 
     * @return the loop state
     * @throws InterruptedException interrupted exception
     */
    public abstract LoopState step() throws InterruptedException;
    
    /**
     * Loop finish callback, called when the run loop has finished.
     * 
     * @param state the final state
     */
    public abstract void onFinish(LoopState state);
}
