/*
 * Tracks which rows of a RecyclerView adapter are checked and keeps a contextual action mode open
 * while any are. Taps and long presses on SelectableViewHolder rows call setChecked. It updates
 * the position map, the id map (only when the adapter has stable ids) and the count, starting the
 * action mode on a check and finishing it when the count reaches zero. An observer on the adapter
 * runs reconcileChecks after data changes so that stored positions follow moved items or are
 * dropped. saveState and restoreState carry the selection across recreation through SavedState.
 */
package app.history.view;

import android.app.Activity;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Checkable;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * Adds multi-selection support to a RecyclerViewAdapter.
 */
public class SelectionHelper {

	public final Activity activity;
	public final RecyclerView.Adapter<?> adapter;

	/** Count of selected items in checkStates */
	public int checkedCount = 0;
	/** Selection state for each item */
	public SparseBooleanArray checkStates;
	/** Checked IDs.  Will be non-null only if adapter has stable IDs. */
	public LongSparseArray<Integer> checkedIds;

	/** ActionMode presented once an item gets checked */
	public ActionMode actionMode;
	/**
	 * Must be set, with a delegate, before any item is checked; startActionMode throws without it.
	 */
	public CallbackWrapper callbackWrapper;


	/**
	 * Sets up selection handling.
	 * 
	 * @param activity needed to create the action bar
	 * @param adapter receives selection requests from the adapter
	 */
	public SelectionHelper(Activity activity, RecyclerView.Adapter<?> adapter) {
		this.activity = activity;
		this.adapter = adapter;
		adapter.registerAdapterDataObserver(new AdapterObserver());
		// Keys are adapter positions; unchecked positions may remain as false entries, so
		// checkedCount, not size(), is the true count.
		this.checkStates = new SparseBooleanArray(0);
		if (adapter.hasStableIds()) {
			// Maps each item id to its last known position, so reconcileChecks can follow items
			// that move.
			this.checkedIds = new LongSparseArray<>(0);
		}
	}

	public boolean isChecked(int position) {
		return checkStates.get(position);
	}

	public interface SelectionCallback extends ActionMode.Callback {
		/** Called when selection state changes */
		void onItemChecked(ActionMode mode, int position, long id, boolean checked);
	}


	/** View holder that supports multiple selections */
	public static abstract class SelectableViewHolder extends RecyclerView.ViewHolder {
		public View.OnClickListener clickListener;
		public SelectionHelper selector;


		public SelectableViewHolder(View view) {
			super(view);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// While anything is checked, a tap toggles the row instead of opening it; the
					// holder redraws itself, so the adapter is not notified.
					boolean inActionModeAlready = (selector != null && selector.checkedCount > 0);
					if (inActionModeAlready) {
						SelectableViewHolder h = SelectableViewHolder.this;
						int pos = h.getAdapterPosition();
						if (pos != RecyclerView.NO_POSITION) {
							boolean old = selector.isChecked(pos);
							selector.setChecked(pos, !old, false);
							h.updateChecked(pos);
						}
					}
					else {
						onItemClick(view);
					}
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					// Assumes this holder is a HistoryAdapter.HistoryViewHolder. It first passes
					// the position and item id to the adapter's navigator when there is one, then
					// always checks (never unchecks) the row, and returns true to consume the
					// press.
					HistoryAdapter.HistoryViewHolder h = (HistoryAdapter.HistoryViewHolder) SelectableViewHolder.this;
					if (HistoryAdapter.getNavigator((HistoryAdapter) h.adapter) != null) {
						HistoryAdapter.getNavigator((HistoryAdapter) h.adapter).onNavigateItem(h.getAdapterPosition(), h.getItemId());
					}
					int pos = h.getAdapterPosition();
					if (pos != RecyclerView.NO_POSITION) {
						h.selector.setChecked(pos, true, false);
						h.updateChecked(pos);
					}
					return true;
				}
			});
		}

		public abstract void onItemClick(View view);

		public void updateChecked(int position) {
			boolean checked = selector.isChecked(position);
			if (itemView instanceof Checkable) {
				((Checkable) itemView).setChecked(checked);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Views that are not Checkable show the state through the activated flag.
				itemView.setActivated(checked);
			}
		}
	}


	/** Reconciles list of selected items against a new data set. */
	public void reconcileChecks() {
		// With nothing checked there is nothing to reconcile.
		if (checkedCount == 0) {
			return;
		}
		boolean updated = false;
		int itemCount = adapter.getItemCount();
		if (itemCount == 0) {
			checkStates.clear();
			if (checkedIds != null) {
				checkedIds.clear();
			}
			checkedCount = 0;
			updated = true;
		}
		else if (checkedIds != null) {
			// Stable IDs are supported.
			checkStates.clear();
			for (int i = 0; i < checkedIds.size(); ++i) {
				long id = checkedIds.keyAt(i);
				int oldPos = checkedIds.valueAt(i);
				// An item still at its recorded position keeps its check as is.
				if (oldPos < itemCount && id == adapter.getItemId(oldPos)) {
					checkStates.put(oldPos, true);
					continue;
				}
				// Search for item by ID near its old position
				int RADIUS = 20;
				// The window is [oldPos-20, oldPos+20) clipped to the list; e.g. an item at 5 that
				// moved to 12 is found and checked again at 12, while one that moved to 30 falls
				// outside 0..24 and is dropped.
				int start = Math.max(0, oldPos - RADIUS);
				int end = Math.min(oldPos + RADIUS, itemCount);
				boolean found = false;
				for (int j = start; j < end; ++j) {
					if (id == adapter.getItemId(j)) {
						found = true;
						checkStates.put(j, true);
						checkedIds.setValueAt(i, j);
						break;
					}
				}
				if (!found) {
					// Item not found nearby; drop it from the selection
					checkedIds.remove(id);
					// remove shifts later entries down one index, so i steps back to visit the
					// entry now at i; the callback reports the old position.
					--i;
					--checkedCount;
					if (actionMode != null && callbackWrapper != null) {
						callbackWrapper.onItemChecked(actionMode, oldPos, id, false);
					}
					updated = true;
				}
			}
		}
		else {
			// Stable IDs unsupported; just match item bounds for quick rough compatibility
			for (int i = checkStates.size() - 1; i >= 0; --i) {
				// Keys are scanned from the highest down, stopping at the first one in range; e.g.
				// with 3 items and checks at 1, 4 and 6, entries 6 and 4 are removed and the count
				// drops by two. Inserts and moves leave positions as they were.
				if (checkStates.keyAt(i) < itemCount) {
					break;
				}
				if (checkStates.valueAt(i) == true) {
					--checkedCount;
					updated = true;
				}
				checkStates.delete(checkStates.keyAt(i));
			}
		}
		if (updated && actionMode != null) {
			// When nothing is left the mode ends; otherwise invalidate makes the mode call
			// onPrepareActionMode again.
			if (checkedCount == 0) {
				actionMode.finish();
			} else {
				actionMode.invalidate();
			}
		}
	}

	/** Reconciles list of selected items against a changing data set. */
	public class AdapterObserver extends RecyclerView.AdapterDataObserver {
		/**
		 * Each structural change runs a full reconcile and ignores the range arguments; item
		 * changes are not overridden, so this class's own notifyItemChanged calls do not
		 * reconcile.
		 */
		@Override
		public void onChanged() {
			reconcileChecks();
		}
		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			reconcileChecks();
		}
		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			reconcileChecks();
		}
		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			reconcileChecks();
		}
	}

    public static class SavedState implements Parcelable {
        
        public int checkedCount;
        public SparseBooleanArray checkStates;
		public LongSparseArray<Integer> checkedIds;
        
        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "checkedItemCount = %d\n", checkedCount) +
            		String.format(Locale.getDefault(), "checkStates = %s\n", checkStates) +
            		String.format(Locale.getDefault(), "checkedIdStates = %s\n", checkedIds);
        }
        
        public SavedState() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.checkedCount);
            dest.writeSparseBooleanArray(this.checkStates);
			// -1 marks a helper without stable ids, so the reader leaves checkedIds null;
			// otherwise the size is followed by id and position pairs, read back in the same
			// order.
			int size = checkedIds != null ? checkedIds.size() : -1;
			dest.writeInt(size);
			if (size >= 0) {
				for (int i = 0; i < size; ++i) {
					dest.writeLong(checkedIds.keyAt(i));
					dest.writeInt(checkedIds.valueAt(i));
				}
			}
        }
        
        public SavedState(Parcel in) {
            this.checkedCount = in.readInt();
            this.checkStates = in.readSparseBooleanArray();
			int size = in.readInt();
			if (size >= 0) {
				checkedIds = new LongSparseArray<>(size);
				for (int i = 0; i < size; ++i) {
					long key = in.readLong();
					int value = in.readInt();
					checkedIds.append(key, value);
				}
			}
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    
    public Parcelable saveState() {
        SavedState ss = new SavedState();
        ss.checkedCount = this.checkedCount;
        // Clones so that later selection changes do not alter the snapshot.
        ss.checkStates = this.checkStates.clone();
		ss.checkedIds = this.checkedIds != null ? this.checkedIds.clone() : null;
        return ss;
    }
    
    public void restoreState(Parcelable state) {
        
        // Ignored when there is nothing to restore or a selection already exists.
        if (state == null || checkedCount != 0) {
        	return;
        }
        SavedState ss = (SavedState) state;
        checkedCount = ss.checkedCount;
        checkStates = ss.checkStates;
        checkedIds = ss.checkedIds;
        
        if (checkedCount > 0) {
        	// Reconciles now only if data is present, since an empty adapter would clear the
        	// restored selection.
        	if (adapter.getItemCount() > 0) {
        		reconcileChecks();
        	}
        	// Posting to the decor view puts off the rest until later messages run; if the data is
        	// still empty by then, reconcile clears the selection, otherwise the action mode
        	// starts.
        	activity.getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (checkedCount > 0) {
						if (adapter.getItemCount() == 0) {
							reconcileChecks();
						}
						else {
							startActionMode();
						}
					}
				}
        	});
        }
    }
    
 
	public void startActionMode() {
		// Further calls reuse the mode that is already open.
		if (actionMode == null) {
			if (callbackWrapper == null) {
				throw new IllegalStateException("No callback set");
			}
			actionMode = activity.startActionMode(callbackWrapper);
		}
	}
    
	/** Clears checked states and finishes the action mode. */
	public void clearSelection() {
		if (checkedCount > 0) {
			// Find span of selected items
			int first = checkStates.keyAt(0);
			int last = checkStates.keyAt(checkStates.size() - 1);
			// Clear selection
			checkStates.clear();
			if (checkedIds != null) {
				checkedIds.clear();
			}
			checkedCount = 0;
			// Clear selection for all items in the span used
			adapter.notifyItemRangeChanged(first, last - first + 1);
			// Close the action mode
			if (actionMode != null) {
				// Finishing triggers onDestroyActionMode, whose clearSelection call returns at
				// once because the count is already zero.
				actionMode.finish();
			}
		}
	}
	
    public void setChecked(int position, boolean checked, boolean updateAdapter) {
		if (checked) {
			// The mode is started before the check is recorded, so the callback below has a mode
			// to report to; this throws if callbackWrapper is unset.
			startActionMode();
		}
        boolean oldChecked = checkStates.get(position);
        // The entry is written even when unchanged, but everything below runs only on a real
        // change, so unchecking an unchecked row does nothing else.
        checkStates.put(position, checked);
        if (oldChecked != checked) {
            long id = adapter.getItemId(position);
			if (checkedIds != null) {
				if (checked) {
					checkedIds.put(id, position);
				} else {
					checkedIds.remove(id);
				}
			}
            if (checked) {
                ++checkedCount;
            }
            else {
                --checkedCount;
            }
            if (updateAdapter) {
                // The holder click handlers pass false and redraw their own view.
                adapter.notifyItemChanged(position);
            }
            if (actionMode != null) {
            	callbackWrapper.onItemChecked(actionMode, position, id, checked);
            	// Reaching zero ends the mode; its destroy callback then clears what is left of
            	// the selection.
            	if (checkedCount == 0) {
                    actionMode.finish();
            	}
            }
        }
    }
    

    public class CallbackWrapper implements SelectionCallback {

    	/**
    	 * Must be set before the mode starts, since every callback forwards to it.
    	 */
    	public SelectionCallback delegate;
    	
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return delegate.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return delegate.onPrepareActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return delegate.onActionItemClicked(mode, item);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			delegate.onDestroyActionMode(mode);
			// Nulling first keeps clearSelection from finishing the mode that is being destroyed,
			// and lets the next check start a new one.
			actionMode = null; // Avoid clearing again
			clearSelection();
		}

		@Override
		public void onItemChecked(ActionMode mode, int position, long id, boolean checked) {
			delegate.onItemChecked(mode, position, id, checked);
		}
    }
}
