package app.stdio.provider;

/**
 * Network Adapter Provider Interface
 */
public interface NetworkProvider extends StateProvider
{

}
