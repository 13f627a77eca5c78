/*
 * Stand-in for the MMAPI MIDIControl interface, which no served package holds: only the member
 * that the game calls. Kept out of the game's jar; the phone supplies the real one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Lacks the NOTE_ON and CONTROL_CHANGE constants that the MMAPI interface declares.
 */
public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
