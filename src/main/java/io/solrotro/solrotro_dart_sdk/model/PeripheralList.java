package io.solrotro.solrotro_dart_sdk.model;

import android.os.Handler;

import io.solrotro.solrotro_dart_sdk.Constants;
import io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PeripheralList class that stores all the small mesh peripherals
 */
public class PeripheralList extends HashMap<Number, Peripheral> {
    private static final String TAG = "BRPeripheralList";
    /**
     * Seconds of silence before a peripheral expires. A value of zero or below stops the periodic
     * check.
     */
    private int mPeripheralTimeOut = 12;
    private Handler mExpireHandler;
    private Runnable mExpireRunnable;

    /**
     * Sets the number of seconds before the small mesh should be considered offline
     *
     * @param seconds the time for peripheral to be marked as offline
     */
    public void setAutoExpire(int seconds) {
        mPeripheralTimeOut = seconds;
        // Calling this restarts the expiry check with the new timeout.
        initAutoExpireHandler();
    }

    /**
     * Returns the number of seconds before the small mesh should be considered offline
     */
    public int getAutoExpire() {
        return mPeripheralTimeOut;
    }

    // Handler to clear peripherals from the list after a set time has elapsed since their last update
    private void initAutoExpireHandler() {
        if (mExpireHandler == null) {
            // new Handler() binds to the calling thread's Looper, so the first call must come from
            // a looper thread.
            mExpireHandler = new Handler();
        }
        if (mPeripheralTimeOut > 0) {
            // The check runs every 1000 ms while the list is non-empty. When it is empty the
            // handler is dropped, and the next addOrUpdate starts it again.
            mExpireRunnable = () -> {
                clearExpiredPeripherals();
                if (size() > 0) {
                    // Reschedule the check handler again
                    mExpireHandler.postDelayed(mExpireRunnable, Constants.DELAY_EXPIRE_CHECK);
                } else {
                    // Stop handler and updates
                    mExpireHandler.removeCallbacks(mExpireRunnable);
                    mExpireHandler = null;
                }
            };
            mExpireHandler.postDelayed(mExpireRunnable, Constants.DELAY_EXPIRE_CHECK);
        } else {
            // This removes the pending check, so nothing expires while the timeout is zero or
            // below.
            mExpireHandler.removeCallbacks(mExpireRunnable);
        }
    }

    /**
     * Checks if a peripheral has expired, and if so deletes it from the peripheral list.
     */
    public void clearExpiredPeripherals() {
        long currentTime = System.currentTimeMillis();
        synchronized (this) {
            // The map is rebuilt instead of removing entries while iterating values(), which would
            // throw ConcurrentModificationException.
            HashMap<Number, Peripheral> temp = new HashMap<>();
            for (Peripheral peripheral : values()) {
                // With a timeout of 12, a peripheral last seen 12001 ms ago is removed and one
                // seen 12000 ms ago is kept. 1000L keeps the product in long arithmetic.
                // Peripherals where canTimeout() is false never expire.
                if (peripheral.canTimeout() && ((currentTime - peripheral.getTimeStampMillis()) > (mPeripheralTimeOut * 1000L))) {
                    SolrotroDartSdkPlugin.getInstance().onPeripheralDelete(peripheral);
                } else {
                    temp.put(peripheral.getSerialIndex(), peripheral);
                }
            }

            clear();
            this.putAll(temp);
        }
    }


    /**
     * Updates or adds a new peripheral to the peripheral list
     *
     * @param peripheral the new peripheral
     */
    public void addOrUpdate(Peripheral peripheral) {
        synchronized (this) {
            // A null peripheral is ignored.
            if (peripheral == null) {
                return;
            }
            // Init the handler if not already initiated
            if (this.mExpireHandler == null) {
                initAutoExpireHandler();
            }

            // An existing entry is updated in place, so references held elsewhere stay valid and
            // an update event is sent instead of an add.
            Peripheral oldPeripheral = this.get(peripheral.getSerialIndex());
            if (oldPeripheral != null) {
                oldPeripheral.update(peripheral);
                SolrotroDartSdkPlugin.getInstance().onPeripheralUpdate(oldPeripheral);
            } else {
                this.put(peripheral.getSerialIndex(), peripheral);
                SolrotroDartSdkPlugin.getInstance().onPeripheralAdd(peripheral);
            }
        }
    }

    /**
     * Removes a peripheral from the peripheral list
     *
     * @param serialIndex the serial index of the small mesh
     */
    public void removePeripheral(int serialIndex) {
        synchronized (this) {
            Peripheral peripheral = this.get(serialIndex);
            if (peripheral != null) {
                this.remove(serialIndex);
                SolrotroDartSdkPlugin.getInstance().onPeripheralDelete(peripheral);
            }
        }
    }

    /**
     * Disconnects all peripherals
     */
    public void disconnectPeripherals() {
        // A copy is iterated, as a connected peripheral's disconnect callback removes it from this
        // list.
        for (Peripheral peripheral : new ArrayList<>(this.values())) {
            peripheral.disconnect();
        }
    }

    /**
     * Removes all peripherals
     */
    public void removePeripherals() {
        // A delete event is sent for every peripheral before the map is cleared.
        for (Peripheral peripheral : this.values()) {
            SolrotroDartSdkPlugin.getInstance().onPeripheralDelete(peripheral);
        }

        this.clear();
    }
}
