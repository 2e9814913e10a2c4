/*
 * Describes one editable property: its PropertyType, an id, a default value and, for numbers,
 * optional limits and an input format. Every constructor goes through setValues. setValues rejects
 * a value kind that does not match the type's ValueType and resets the optional fields, so limits
 * and format must be assigned after it.
 */
package app.inputform.rows;

import android.content.Context;

import java.security.InvalidParameterException;

public class PropertyInfo
{
	public PropertyType type;
	public int id;
	public Object value;

	public Object minValue;
	public Object maxValue;
	public InputFilter2 format;
	
	public PropertyType[] dependentTypes;

	
	public enum InputFilter2
	{
		None,
		CapChars,
		Decimal,
		Integer,
	}

	/**
	 * setValues clears minValue, maxValue and format, which is why they are set afterwards here.
	 */
	public PropertyInfo(PropertyType type, int id, Integer value, Integer minValue, Integer maxValue)
	{
		this.setValues(PropertyType.ValueType.Integer, type, id, value);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = InputFilter2.Integer;
	}

	public PropertyInfo(PropertyType type, int id, Boolean value)
	{
		this.setValues(PropertyType.ValueType.Boolean, type, id, value);
	}

	public PropertyInfo(PropertyType type, int id, String value)
	{
		this.setValues(PropertyType.ValueType.String, type, id, value);
	}

	// string value given as a string resource id
	public PropertyInfo(PropertyType type, int id, int valueRes)
	{
		// The resource id is stored as an Integer in value, and getDisplayValue resolves it to
		// text.
		this.setValues(PropertyType.ValueType.String, type, id, Integer.valueOf(valueRes));
	}

	public PropertyInfo(PropertyType type, int id, Double value)
	{
		this.setValues(PropertyType.ValueType.Double, type, id, value);
		this.format = InputFilter2.Decimal;
	}
	
	public PropertyType getType()
	{
		return this.type;
	}

	// string values given as resource ids are resolved with the context
    
    public Object getDisplayValue(Context context)
    {
        Object result;
        
        switch (this.type.valueType)
        {
            case String:
                result = this.value;
                if (result instanceof Integer)
                {
                    // Without a context, a resource-id value resolves to null.
                    result = context != null ? context.getString((Integer) result) : null;
                }
                break;

            default:
                result = this.value;
                break;
        }
        
        return result;
    }
    
    // value limiting
    
    public Integer clampInt(Integer value)
    {
        Integer result = value;
        // Null yields the default value. A value at or below the minimum becomes the minimum, and
        // one at or above the maximum becomes the maximum: with limits 1 and 10, 0 gives 1, 12
        // gives 10 and 5 stays 5.
        if (result == null)
            result = (Integer) this.value;
        else if (minValue != null && result <= (Integer) minValue)
            result = (Integer) minValue;
        else if (maxValue != null && result >= (Integer) maxValue)
            result = (Integer) maxValue;
        
        return result;
    }
    
    /**
     * Same rules as clampInt, for Double values.
     */
    public Double clampDouble(Double value)
    {
        Double result = value;
        if (result == null)
            result = (Double) this.value;
        else if (minValue != null && result <= (Double) minValue)
            result = (Double) minValue;
        else if (maxValue != null && result >= (Double) maxValue)
            result = (Double) maxValue;
        
        return result;
    }

	public final void setValues(PropertyType.ValueType checkType, PropertyType propertyType, int id, Object propertyValue)
	{
		// Throws InvalidParameterException, for example when a Boolean is passed for a
		// Double-typed property.
		if (checkType != propertyType.valueType)
			throw new InvalidParameterException("Wrong data type!");
		
		this.type = propertyType;
		this.id = id;
		this.value = propertyValue;
		
		this.minValue = null;
		this.maxValue = null;
		this.format = null;
		this.dependentTypes = null;
	}
}
