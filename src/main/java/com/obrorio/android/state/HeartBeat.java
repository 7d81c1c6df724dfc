package com.obrorio.android.state;

/**
 * Heartbeat bookkeeping; only its storage contract is used (services.Preferences implements it).
 */
public class HeartBeat {
    /**
     * Start and last heartbeat timestamps; null means unset.
     */
    public interface Storage {
        /**
         * Boxed, so that null can stand for a value not recorded yet.
         */
        Long getHeartbeatStartTimestamp();

        void setHeartbeatStartTimestamp(Long value);

        Long getHeartbeatTimestamp();

        void setHeartbeatTimestamp(Long value);
    }
}
