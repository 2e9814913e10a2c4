package app.stdio.provider;

/**
 * Paired device info data container
 */
public class DeviceInfo
{
    /**
     * MAC address of device
     */
    public String address;
    
    /**
     * human readable device name.
     */
    public String name;
    
    /**
     * Device Class integer value.
     */
    public int deviceClass;
    
    /**
     * Constructor.
     * 
     * @param address address
     * @param name name
     * @param deviceClass the Device Class code
     */
    public DeviceInfo(String address, String name, int deviceClass)
    {
        // Values are stored as given; address and name may be null.
        super();
        this.address = address;
        this.name = name;
        this.deviceClass = deviceClass;
    }
}
