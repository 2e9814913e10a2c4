package app.support;

/**
 * Placeholder type used as a constructor parameter.
 */
public class AppPlaceholder
{
}
