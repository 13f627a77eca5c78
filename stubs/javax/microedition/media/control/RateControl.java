/*
 * Stand-in for the MMAPI RateControl interface, which no served package holds: only the members
 * that the game calls. Kept out of the game's jar; the phone supplies the real one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * getRate, which the MMAPI interface also declares, is absent, so code built against this cannot
 * call it.
 */
public interface RateControl extends Control {
    int getMinRate();

    int getMaxRate();

    int setRate(int millirate);
}
