package app.stdio;

import java.util.AbstractQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded inter-thread queue with configurable behaviors on capacity limits.
 * 
 * @param <E> the contained element type
 */
public class BoundedQueue<E>
{
    public AbstractQueue<E> queue;
    public OverflowPolicy policy;
    public int capacity;
    
    /**
     * Constructor
     * 
     * @param policy overflow behavior
     * @param capacity the queue capacity
     */
    public BoundedQueue(OverflowPolicy policy, int capacity)
    {
        super();
        this.policy = policy;
        this.capacity = capacity;
        // GROW ignores capacity; the other policies need a capacity of at least 1 or the array
        // queue constructor throws.
        switch (policy)
        {
            case GROW:
                queue = new LinkedBlockingQueue<E>();
                break;
                
            case BLOCK:
            case DISCARD:
                queue = new ArrayBlockingQueue<E>(capacity);
                break;
                
            case OVERWRITE:
                queue = new ArrayBlockingQueue<E>(capacity);
        }
    }

    /**
     * Offer an element in the queue as per the policy.
     * 
     * @param o the element to pull in 
     * @return 0=OK, -1=Discarded, -2=Oldest overwritten
     * @throws InterruptedException Interrupted Exception 
     */
    @SuppressWarnings("unchecked")
    public int offer(E o) throws InterruptedException
    {
        int result = 0;
        switch (policy)
        {
            case GROW:
                LinkedBlockingQueue<E> lb = (LinkedBlockingQueue<E>) queue;
                lb.put(o);
                break;
                
            case DISCARD:
            {
                ArrayBlockingQueue<E> ad = (ArrayBlockingQueue<E>) queue;
                // Size check and put are separate steps, so with several producers put can still
                // block once the queue fills between them.
                if (ad.size() < capacity)
                {
                    ad.put(o);
                }
                else
                {
                    result = -1;
                }
                
                break;
            }
            
            case BLOCK:
                ArrayBlockingQueue<E> ab = (ArrayBlockingQueue<E>) queue;
                ab.put(o);
                break;
                
            case OVERWRITE:
                ArrayBlockingQueue<E> aw = (ArrayBlockingQueue<E>) queue;
                // Drops oldest items until there is room, so the result is -2 whenever at least
                // one item was lost.
                while (aw.size() >= capacity)
                {
                    aw.poll();
                    result = -2;
                }
                // With a single producer this never blocks, because the loop above has just made
                // room.
                aw.put(o);
                
                break;
        }
        
        return result;
    }
    
    /**
     * @return oldest available element in the queue
     * @throws InterruptedException Interruption Exception
     */
    public E take() throws InterruptedException
    {
        // Blocks until an element is available for every policy; an interrupt ends the wait with
        // an exception.
        @SuppressWarnings("unchecked")
        E result = null;
        
        switch (policy)
        {
            case GROW:
            {
                BlockingQueue<E> lb = (BlockingQueue<E>) queue;
                result = lb.take();
            }
            break;
            
            case BLOCK:
            case OVERWRITE:
            case DISCARD:
                BlockingQueue<E> al = (BlockingQueue<E>) queue;
                result = al.take();
                break;
        }
        
        return result;
    }
    
    /**
     * @return number of element in the queue
     */
    public int size()
    {
        return queue.size();
    }
}
