/*
 * Holds one device's connection, reconnection, data assembly and read buffer settings, plus its
 * datasource type and that datasource's own settings object. Values come from the platform
 * factory's defaults, from another instance, or from a PreferenceStore, and save writes them back
 * under the same keys that load reads. The data timeout, size and delimiter values only take
 * effect in DataAssembler when their enabled flags are set, and DataReader sends reads through the
 * assembler only when needsDataAssembly() is true.
 */
package device.connection;

import app.common.AppUtils;
import app.connection.ConnectionSettings;
import app.connection.ConnectionType;
import app.stdio.OverflowPolicy;
import app.stdio.Platform;
import app.stdio.PreferenceStore;
import device.error.FormatException;

/**
 *	Device settings are closely related to the {@link DeviceConnection device connection}. 
 *	They define connection behaviour, data assembly and data source parameters. 
 */
public class DeviceSettings implements PreferenceStore.Callback
{
	/**
	 * 	Version of the stored device settings format.
	 */
	private static final int API_VERSION = 2;

	/**
	 * 	Device datasource type.
	 */
	public ConnectionType datasourceType;
	
	/**
	 * 	Device datasource settings.
	 */
	public ConnectionSettings datasourceSettings;

	/**
	 * 	Device name.
	 */
	public String deviceName;
	
	/**
	 * 	Shows if the device is enabled. 
	 */
	public boolean deviceEnabled;
	
	/**
	 * 	Defines the number of connection attempts.
	 */
	public int connectAttempts;
	
	/**
	 * 	Defines the connection timeout.
	 */
	public int connectTimeout;
	
	/**
	 * 	Defines the connection delay.
	 */
	public int connectDelay;
	
	/**
	 * 	Shows if we need to reconnect.
	 */
	public boolean reconnectEnabled;
	
	/**
	 * 	Defines the number of reconnection attempts.
	 */
	public int reconnectAttempts;
	
	/**
	 * 	Defines the delay between reconnection attempts. 
	 */
	public int reconnectDelay;
	
	/**
	 * 	Shows is we need to assemble data packets.
	 */
	public boolean dataAssemblyEnabled;
	
	/**
	 * 	Shows if we need to handle timeouts between data packets.
	 */
	public boolean dataTimeoutEnabled;
	
	/**
	 *	Defines timeout between data packets in milliseconds. 
	 */
	public int dataTimeout;
	
	/**
	 * 	Shows if we need to handle data size limit for data packets. 
	 */
	public boolean dataSizeEnabled;
	
	/**
	 *	Defines data size limit. 
	 */
	public int dataSize;
	
	/**
	 * 	Shows if we need to delimit data packets.
	 */
	public boolean dataDelimiterEnabled;
	
	/**
	 * 	Delimiter for device data.
	 */
	public String dataDelimiter;
	
	/**
	 *	Shows whether to preserve delimiter during packing procedure. 
	 */
	public boolean dataIncludeDelimiter;
	
	/**
	 * 	Buffering policy on buffer limit.
	 */
	public OverflowPolicy readBufferPolicy;
	
	/**
	 * 	Buffering capacity limit.
	 */
	public int readBufferCapacity;

	/**
	 * With defaults false, every field keeps its Java default (null, 0 or false); load uses this
	 * so that only values read from the store, or defaults it copies in explicitly, end up set.
	 */
	public DeviceSettings(boolean defaults)
	{
		if(defaults)
			loadDefaults((ConnectionType)null);
	}

	/**
	 * A null type means the factory default settings' own datasource type is used;
	 * datasourceSettings is then built fresh for the chosen type by AppUtils.createDataSource.
	 */
	public final void loadDefaults(ConnectionType type)
	{
		DeviceSettings defaultSettings = Platform.getInstance().factory.getSettings();
		if(type == null)
			type = defaultSettings.datasourceType;

		setDeviceName(defaultSettings.deviceName); 
		this.deviceEnabled = defaultSettings.deviceEnabled;
		this.connectAttempts = defaultSettings.connectAttempts;
		this.connectTimeout = defaultSettings.connectTimeout;
		this.connectDelay = defaultSettings.connectDelay;
		this.reconnectEnabled = defaultSettings.reconnectEnabled;
		this.reconnectAttempts = defaultSettings.reconnectAttempts;
		this.reconnectDelay = defaultSettings.reconnectDelay;
		// HTTP_CLIENT always starts with assembly off. Other types take needsDataAssembly() of the
		// defaults, not their raw flag, so assembly enabled with no size, timeout or delimiter
		// flag set gives false here.
		this.dataAssemblyEnabled = type == ConnectionType.HTTP_CLIENT ? false : defaultSettings.needsDataAssembly();
		this.dataTimeoutEnabled = defaultSettings.dataTimeoutEnabled;
		this.dataTimeout = defaultSettings.dataTimeout;
		this.dataSizeEnabled = defaultSettings.dataSizeEnabled;
		this.dataSize = defaultSettings.dataSize;
		this.dataDelimiterEnabled = defaultSettings.dataDelimiterEnabled;
		setDataDelimiter(defaultSettings.dataDelimiter); // ensure non-null
		this.dataIncludeDelimiter = defaultSettings.dataIncludeDelimiter;
		this.readBufferPolicy = defaultSettings.readBufferPolicy;
		this.readBufferCapacity = defaultSettings.readBufferCapacity;
		
		this.datasourceType = type;
		this.datasourceSettings = AppUtils.createDataSource(this.datasourceType);
	}

	public DeviceSettings()
	{
		loadDefaults((ConnectionType)null);
	}
	
	public DeviceSettings(ConnectionType datasourceType) 
	{
		loadDefaults(datasourceType);
	}
	
	/**
	 * loadDefaults runs with this datasource's type so the HTTP_CLIENT assembly rule applies; the
	 * freshly created datasource settings are then replaced by a copy of the argument, which must
	 * not be null.
	 */
	public DeviceSettings(ConnectionSettings datasourceSettings) 
	{
		loadDefaults(datasourceSettings.getType());
		
		this.datasourceType = datasourceSettings.getType();
		this.datasourceSettings = datasourceSettings.copy();
	}
	
	/**
	 * Fields are assigned directly rather than through the setters, so a null name or delimiter in
	 * other stays null here; other.datasourceSettings must be non-null because copy() is called on
	 * it.
	 */
	public DeviceSettings(DeviceSettings other)
	{
		this.deviceName = other.deviceName;
		this.deviceEnabled = other.deviceEnabled;
		this.connectAttempts = other.connectAttempts;
		this.connectTimeout = other.connectTimeout;
		this.connectDelay = other.connectDelay;
		this.reconnectEnabled = other.reconnectEnabled;
		this.reconnectAttempts = other.reconnectAttempts;
		this.reconnectDelay = other.reconnectDelay;
		this.dataAssemblyEnabled = other.dataAssemblyEnabled;
		this.dataTimeoutEnabled = other.dataTimeoutEnabled;
		this.dataTimeout = other.dataTimeout;
		this.dataSizeEnabled = other.dataSizeEnabled;
		this.dataSize = other.dataSize;
		this.dataDelimiterEnabled = other.dataDelimiterEnabled;
		this.dataDelimiter = other.dataDelimiter;
		this.dataIncludeDelimiter = other.dataIncludeDelimiter;
		this.readBufferPolicy = other.readBufferPolicy;
		this.readBufferCapacity = other.readBufferCapacity;
		
		this.datasourceType = other.datasourceType;
		this.datasourceSettings = other.datasourceSettings.copy();
	}

	/**
	 * 	Checks if we have packing features enabled.
	 */
	public boolean needsDataAssembly()
	{
		// True only when assembly is enabled and at least one packing rule is on. For example,
		// assembly on with size, timeout and delimiter all off gives false, and DataReader then
		// passes each read straight to onData.
		return this.dataAssemblyEnabled && (this.dataSizeEnabled || this.dataTimeoutEnabled || this.dataDelimiterEnabled);
	}
	
	public void setDataDelimiter(String dataDelimiter)
	{
		this.dataDelimiter = dataDelimiter == null ? "" : dataDelimiter;
	}

	/**
	 * Example: a stored policy "FOO" with capacity 500 makes valueOf throw, so both the policy and
	 * the capacity fall back to the defaults, even though the capacity read was valid.
	 */
	public final void loadReadBuffer(PreferenceStore store, OverflowPolicy defaultPolicy, int defaultCapacity)
	{
		String rawValue = store.getString("READ_BUFFER_POLICY", defaultPolicy.name());
		int loadedCapacity = store.getInt("READ_BUFFER_CAPACITY", defaultCapacity);

		try
		{
			readBufferPolicy = OverflowPolicy.valueOf(rawValue);
			readBufferCapacity = loadedCapacity;
		}
		catch(IllegalArgumentException iae)
		{
			readBufferPolicy = defaultPolicy;
			readBufferCapacity = defaultCapacity;
		}
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName == null ? "" : deviceName;
	}
	
	public void save(PreferenceStore store)
	{
		store.commit();

		// Records the format version that load switches on, so a later reader picks the matching
		// case.
		store.putInt("DEVICE_SETTINGS_VERSION", API_VERSION);

		store.putString("DEVICE_NAME", this.deviceName);
		store.putBoolean("DEVICE_ENABLED", this.deviceEnabled);
		store.putInt("CONNECT_ATTEMPTS", this.connectAttempts);
		store.putInt("CONNECT_TIMEOUT", this.connectTimeout);
		store.putInt("CONNECT_DELAY", this.connectDelay);
		store.putBoolean("RECONNECT_ENABLED", this.reconnectEnabled);
		store.putInt("RECONNECT_ATTEMPTS", this.reconnectAttempts);
		store.putInt("RECONNECT_DELAY", this.reconnectDelay);
		store.putBoolean("DATA_ASSEMBLY_ENABLED", this.dataAssemblyEnabled);
		store.putBoolean("DATA_TIMEOUT_ENABLED", this.dataTimeoutEnabled);
		store.putInt("DATA_TIMEOUT", this.dataTimeout);
		store.putBoolean("DATA_SIZE_ENABLED", this.dataSizeEnabled);
		store.putInt("DATA_SIZE", this.dataSize);
		store.putBoolean("DATA_DELIMITER_ENABLED", this.dataDelimiterEnabled);
		store.putString("DATA_DELIMITER", this.dataDelimiter);
		store.putBoolean("DATA_INCLUDE_DELIMITER", this.dataIncludeDelimiter);
		// readBufferPolicy and datasourceType must be non-null here, since name() and toString()
		// are called on them.
		store.putString("READ_BUFFER_POLICY", this.readBufferPolicy.name());
		store.putInt("READ_BUFFER_CAPACITY", this.readBufferCapacity);

		store.putString("DATASOURCE_TYPE", this.datasourceType.toString());
		// The datasource settings version is stored and then passed to writeTo, so load can hand
		// the same number to readFrom.
		store.putInt("DATASOURCE_SETTINGS_VERSION", this.datasourceSettings.getVersion());
		this.datasourceSettings.writeTo(store, this.datasourceSettings.getVersion());

		store.clear();
	}
	
	/**
	 * Reads the stored format version and fills a blank instance key by key; any key that is
	 * missing falls back to the matching field of a full-default instance.
	 */
	public static DeviceSettings load(PreferenceStore store) throws FormatException
	{
		DeviceSettings settings = new DeviceSettings(false);
		DeviceSettings defaultSettings = new DeviceSettings();	
		// A store with no version key is read as the current format (2).
		int version = store.getInt("DEVICE_SETTINGS_VERSION", API_VERSION);

		switch(version)
		{
			// Version 2 reads every field, including CONNECT_TIMEOUT.
			case 2 :
			{
				settings.deviceName = store.getString("DEVICE_NAME", defaultSettings.deviceName);
				settings.deviceEnabled = store.getBoolean("DEVICE_ENABLED", defaultSettings.deviceEnabled);
				settings.connectAttempts = store.getInt("CONNECT_ATTEMPTS", defaultSettings.connectAttempts);
				settings.connectTimeout = store.getInt("CONNECT_TIMEOUT", defaultSettings.connectTimeout);
				settings.connectDelay = store.getInt("CONNECT_DELAY", defaultSettings.connectDelay);
				settings.reconnectEnabled = store.getBoolean("RECONNECT_ENABLED", defaultSettings.reconnectEnabled);
				settings.reconnectAttempts = store.getInt("RECONNECT_ATTEMPTS", defaultSettings.reconnectAttempts);
				settings.reconnectDelay = store.getInt("RECONNECT_DELAY", defaultSettings.reconnectDelay);
				settings.dataAssemblyEnabled = store.getBoolean("DATA_ASSEMBLY_ENABLED", defaultSettings.dataAssemblyEnabled);
				settings.dataTimeoutEnabled = store.getBoolean("DATA_TIMEOUT_ENABLED", defaultSettings.dataTimeoutEnabled);
				settings.dataTimeout = store.getInt("DATA_TIMEOUT", defaultSettings.dataTimeout);
				settings.dataSizeEnabled = store.getBoolean("DATA_SIZE_ENABLED", defaultSettings.dataSizeEnabled);
				settings.dataSize = store.getInt("DATA_SIZE", defaultSettings.dataSize);
				settings.dataDelimiterEnabled = store.getBoolean("DATA_DELIMITER_ENABLED", defaultSettings.dataDelimiterEnabled);
				settings.dataDelimiter = store.getString("DATA_DELIMITER", defaultSettings.dataDelimiter);
				settings.dataIncludeDelimiter = store.getBoolean("DATA_INCLUDE_DELIMITER", defaultSettings.dataIncludeDelimiter);
				settings.loadReadBuffer(store, defaultSettings.readBufferPolicy, defaultSettings.readBufferCapacity);

				String rawType = store.getString("DATASOURCE_TYPE", defaultSettings.datasourceType.toString());

				// The catch covers every call in this block, so an IllegalArgumentException from
				// createDataSource or readFrom is reported as an unknown datasource type as well,
				// not only a bad type name passed to valueOf.
				try
				{
					settings.datasourceType = ConnectionType.valueOf(rawType);
					settings.datasourceSettings = AppUtils.createDataSource(settings.datasourceType);
					ConnectionSettings datasettings = settings.datasourceSettings;
					// If no datasource settings version was stored, the newly created settings
					// object's own version is used.
					datasettings.readFrom(store, store.getInt("DATASOURCE_SETTINGS_VERSION", datasettings.getVersion()));
				}
				catch(IllegalArgumentException iae)
				{
					throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_TYPE);
				}

				break;
			}

			// Version 1 matches version 2 except that CONNECT_TIMEOUT is not read, so
			// connectTimeout keeps the 0 it was given by DeviceSettings(false), not the default
			// value.
			case 1 :
			{
				settings.deviceName = store.getString("DEVICE_NAME", defaultSettings.deviceName);
				settings.deviceEnabled = store.getBoolean("DEVICE_ENABLED", defaultSettings.deviceEnabled);
				settings.connectAttempts = store.getInt("CONNECT_ATTEMPTS", defaultSettings.connectAttempts);
				settings.connectDelay = store.getInt("CONNECT_DELAY", defaultSettings.connectDelay);
				settings.reconnectEnabled = store.getBoolean("RECONNECT_ENABLED", defaultSettings.reconnectEnabled);
				settings.reconnectAttempts = store.getInt("RECONNECT_ATTEMPTS", defaultSettings.reconnectAttempts);
				settings.reconnectDelay = store.getInt("RECONNECT_DELAY", defaultSettings.reconnectDelay);
				settings.dataAssemblyEnabled = store.getBoolean("DATA_ASSEMBLY_ENABLED", defaultSettings.dataAssemblyEnabled);
				settings.dataTimeoutEnabled = store.getBoolean("DATA_TIMEOUT_ENABLED", defaultSettings.dataTimeoutEnabled);
				settings.dataTimeout = store.getInt("DATA_TIMEOUT", defaultSettings.dataTimeout);
				settings.dataSizeEnabled = store.getBoolean("DATA_SIZE_ENABLED", defaultSettings.dataSizeEnabled);
				settings.dataSize = store.getInt("DATA_SIZE", defaultSettings.dataSize);
				settings.dataDelimiterEnabled = store.getBoolean("DATA_DELIMITER_ENABLED", defaultSettings.dataDelimiterEnabled);
				settings.dataDelimiter = store.getString("DATA_DELIMITER", defaultSettings.dataDelimiter);
				settings.dataIncludeDelimiter = store.getBoolean("DATA_INCLUDE_DELIMITER", defaultSettings.dataIncludeDelimiter);
				settings.loadReadBuffer(store, defaultSettings.readBufferPolicy, defaultSettings.readBufferCapacity);

				String rawType = store.getString("DATASOURCE_TYPE", defaultSettings.datasourceType.toString());

				try
				{
					settings.datasourceType = ConnectionType.valueOf(rawType);
					settings.datasourceSettings = AppUtils.createDataSource(settings.datasourceType);
					ConnectionSettings datasettings = settings.datasourceSettings;
					datasettings.readFrom(store, store.getInt("DATASOURCE_SETTINGS_VERSION", datasettings.getVersion()));
				}
				catch(IllegalArgumentException iae)
				{
					throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_TYPE);
				}

				break;
			}

			// Any other stored version, such as 0 or 3, is rejected instead of being read.
			default : throw new FormatException(FormatException.FormatError.UNKNOWN_DEVICE_VERSION);
		}

		return settings;
	}
}
