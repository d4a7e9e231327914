/*
 * Runs a three-step boot exchange with the Mantis device through one shared instance. sendCheck
 * writes 'A' and enters the checking state, and onReceive hands each non-empty reply to
 * handleResponse 100 ms later on the handler's thread. A '>' reply while checking starts the
 * firmware fix: it writes a three-byte sequence and moves to handshake. The expected four-byte
 * reply then triggers 'V', and a 0x59 reply ends with 'E' and a return to ready. Any other first
 * reply while checking counts as a device that is running correctly, and callers read progress
 * through isActive and the is* queries.
 */
package com.velrazo.croberts.mantis.session;

import android.os.Handler;

import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.util.Logger;

public class BootState {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static BootState instance;

    private String tag = "BootState";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it, which is the
     * thread that first calls getInstance, so delayed replies are handled there.
     */
    private Handler handler = new Handler();
    /**
     * True only while a firmware fix is in progress; isActive reads it together with the checking
     * state.
     */
    private boolean enabled=false;
    /**
     * Starts at ready, so isActive stays false until sendCheck or setEnabled(true) is called.
     */
    private int state = STATE_READY;

    /**
     * Codes held in state; the shown code only compares them for equality.
     */
    public static int STATE_CHECKING = 0;
    public static int STATE_HANDSHAKE = 1;
    public static int STATE_FIRMWARE_FIX = 2;
    public static int STATE_READY = 4;

    public static BootState getInstance(){
        if(instance==null){
            instance = new BootState();
        }
        return instance;
    }

    /**
     * Moves the exchange forward by one reply. In the checking and firmware-fix states only the
     * first byte is read, while handshake needs exactly four bytes. An unexpected reply in
     * handshake or firmware-fix leaves the state unchanged, so a later reply can still match.
     */
    private void handleResponse(byte[] data){
        byte versionByte = data[0];

        if(isChecking()){
            //mantis is booting up
            if(versionByte==0x3E){
                Logger.logDebug(tag, "heard '>' we need to fix the firmware");
                setEnabled(true);
                setState(STATE_HANDSHAKE);

                MantisConnector.getInstance().setHasReceivedData(true);
                MantisConnector.getInstance().setConnectionState(6);
                MantisConnector.getInstance().writeV1Data(new byte[] {0x43,0x1F,(byte)0x8E});
            }
            else{
                Logger.logDebug(tag, "mantis is running correctly");
                setState(STATE_READY);
                setEnabled(false);
            }
        }
        else if(isHandshaking()){
            //Mantis is waiting to send handshake
            if(data.length==4 && data[0]==0x31 && data[1]==0x66 && data[2]==0x38 && data[3] == 0x65){
                //device answered "1f8e", now we send a V
                Logger.logDebug(tag, "Sending 'V'");
                setState(STATE_FIRMWARE_FIX);
                MantisConnector.getInstance().writeV1Data("V".getBytes());
            }
            else{
                //unexpected response, log every byte
                for(int i=0; i<data.length; i++){
                    Logger.logDebug(tag, "FAILURE: "+data[i]);
                }
            }
        }
        else if(isFirmwareFix()){
            //mantis is waiting to fix its firmware
            if(versionByte == 0x59){
                Logger.logDebug(tag, "firmware fix complete. Sending 'E'");
                // Clears the received-data flag that was set on the connector when the fix began.
                MantisConnector.getInstance().setHasReceivedData(false);
                setState(STATE_READY);
                setEnabled(false);
                MantisConnector.getInstance().writeV1Data("E".getBytes());
            }
            else{
                //unexpected response, log every byte
                for(int i=0; i<data.length; i++){
                    Logger.logDebug(tag, "FAILURE: "+data[i]);
                }
            }
        }
    }

    public boolean isActive(){
        // True while a check reply is still pending or a fix is running. For example, after a '>'
        // reply the state is handshake but enabled is true, so the exchange still counts as
        // active.
        return enabled || isChecking();
    }

    public boolean isChecking(){
        return state == STATE_CHECKING;
    }

    public boolean isHandshaking(){
        return state == STATE_HANDSHAKE;
    }

    public boolean isFirmwareFix(){
        return state == STATE_FIRMWARE_FIX;
    }

    public void onReceive(final byte[] data){
        // Dropping empty replies here lets handleResponse read data[0] without a length check.
        if(data.length==0)return;

        // The array is captured by reference, so any change the caller makes to it during the 100
        // ms delay is seen when the reply is handled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleResponse(data);
            }
        }, 100);
    }

    public void sendCheck(){
        Logger.logDebug(tag, "Send 'A'");
        // The state is set before the write, so the reply that arrives afterward is read as a
        // check response.
        setState(STATE_CHECKING);
        MantisConnector.getInstance().writeV1Data("A".getBytes());
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        Logger.logDebug(tag, "enabled: "+enabled);

    }

    public void setState(int state){
        this.state = state;
    }
}
