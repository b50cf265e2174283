/*
 * Four plain result kinds, carrying no codes or data.
 */
package app.device.model;

public enum ResultType {
    Normal, WithDate, Error, OfflineMeasure
}
