/*
 * Outcome codes returned by tracker calls such as session, send and flush.
 */
package de.briritra.tracker;

public enum NMAppResult
{
    Success,
    Failure,
    InvalidState,
    BufferDropped,
    TransmissionFailed,
    TransmissionBusy
}
