package app.license2;

import app.license.License;

/** Specialized {@link License} storing a String.
 */
public interface StringLicense extends License<String>
{
}
