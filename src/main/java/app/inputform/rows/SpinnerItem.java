package app.inputform.rows;

/**
 * Class for items to be added to the spinner in a field
 * @param <T> Type of the spinner item
 */
public class SpinnerItem<T> {

	/* Name of item */
	public String name;
	/* Value of item */
	public T value;

	/**
	 * Constructor
	 * @param value Value of the spinner item
	 * @param name Name of the spinner item
	 */
	public SpinnerItem(T value, String name) {
		// The constructor takes value first and name second, the reverse of the field order.
		this.name = name;
		this.value = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
    public boolean equals(Object obj) {
        boolean result = false;

        if(obj instanceof SpinnerItem) {
            SpinnerItem<?> watchedItemObject = (SpinnerItem<?>) obj;

            // Items are equal only when both name and value are equal. The type parameter is not
            // compared, so SpinnerItem<Integer> and SpinnerItem<Long> holding equal objects still
            // match.
            if(watchedItemObject.name.equals(this.name) && watchedItemObject.value.equals(this.value)) {
                result = true;
            }
        }

        return result;
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString() {
		// A spinner adapter that calls toString shows the name, not the value.
		return name;
	}
}
