package app.action.tasks;

/** Queue for running actions. */
public class ActionQueue
{
    /** List of currently pending actions. */
    public b.e.e_2<Action> actions = new b.e.e_2<>( 10 );


    /** Returns action for the given index. */
    public synchronized Action get( long action_id )
    {
        // Unknown ids return null rather than failing.
        return actions.b( action_id, null );
    }

    /** Removes action for the given index. */
    public synchronized Action remove( long action_id )
    {
        Action action = get( action_id );
        actions.c( action_id );
        return action;
    }

    /** Cancels all pending actions. */
    public synchronized void cancelAll()
    {
        // This loop walks positions, not ids, so every stored action is cancelled regardless of
        // its id.
        for( int cnt = 0; cnt < actions.c(); cnt++ )
        {
            Action action = actions.b( cnt );
            if( action != null )
                action.cancelAction();
        }
    }

    /** Adds new action. */
    public void add( Action action )
    {
        synchronized( this )
        {
            ActionTask add_action = (ActionTask) action;
            actions.a( add_action.actionId, add_action );
        }
    }
}
