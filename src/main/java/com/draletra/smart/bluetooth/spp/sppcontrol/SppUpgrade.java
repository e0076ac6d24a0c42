/*
 * Drives an upgrade-file transfer to the band over the SPP link as an exchange driven by the
 * band's replies. Each state goes out as a 7-byte request whose last byte is the state.
 * handleRemoteUpgradeData acts only on replies that begin with the fixed answer header, and
 * answers the band's state: START or CONTINUE sends the next 119-byte chunk of the file with a
 * CRC, RESEND repeats the last packet, and end of file sends TRANSFER_COMPLETED. Progress and
 * completion reach the receive Handler as UpgradeMessage codes. The single instance keeps the open
 * stream, the offset and the packet buffer between replies, and onUpdateFailed clears them so that
 * the next start reads the file from the beginning.
 */
package com.draletra.smart.bluetooth.spp.sppcontrol;

import android.os.Handler;
import android.util.Log;

import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.bluetooth.spp.library.SppLink;
import com.draletra.smart.bluetooth.spp.protocol.SmartDeviceParam;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class SppUpgrade {
    private static final boolean DEBUG = true;
    private static final String TAG = "SppUpgrade";
    /**
     * 9 header bytes plus 119 payload bytes make exactly 128, so every data packet fills the whole
     * buffer; changing any of these three sizes requires keeping that sum.
     */
    private static final int SPP_UPGRADE_BUFFER_SIZE = 128;
    private static final int PROTOCOL_BUFFER_SIZE = 9;
    private static final int SPP_UPGRADE_ONE_PACKAGE_SIZE = 119;

    /**
     * Lookup table for crc16, with 256 entries, one for each index 0..255 that crc16 can compute.
     */
    private static final int[] CRC_TABLE = new int[]{
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c,
            0xd1ad, 0xe1ce, 0xf1ef, 0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6, 0x9339, 0x8318,
            0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de, 0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4,
            0x5485, 0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d, 0x3653, 0x2672, 0x1611, 0x0630,
            0x76d7, 0x66f6, 0x5695, 0x46b4, 0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc, 0x48c4,
            0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823, 0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969,
            0xa90a, 0xb92b, 0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12, 0xdbfd, 0xcbdc, 0xfbbf,
            0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a, 0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41,
            0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49, 0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13,
            0x2e32, 0x1e51, 0x0e70, 0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59, 0x8f78, 0x9188, 0x81a9,
            0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f, 0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046,
            0x6067, 0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e, 0x02b1, 0x1290, 0x22f3, 0x32d2,
            0x4235, 0x5214, 0x6277, 0x7256, 0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c, 0xc50d, 0x34e2,
            0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405, 0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e,
            0xc71d, 0xd73c, 0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615, 0x5634, 0xd94c, 0xc96d, 0xf90e,
            0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab, 0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
            0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a, 0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1,
            0x1ad0, 0x2ab3, 0x3a92, 0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9, 0x7c26, 0x6c07,
            0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1, 0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9,
            0x9ff8, 0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0
    };
    private static SppUpgrade mInstance = null;
    /**
     * Header a reply must start with; it is compared against all but the last byte of each reply.
     */
    private static final byte[] mSppUpgradeAnswer = new byte[]{
            0x03, 0x00, 0x05, 0x00, 0x02, 0x05
    };
    private SppLink mSppLink;
    private Handler mReceiveHandler;
    /**
     * Outgoing state request. setRemoteUpgradeState overwrites its last byte with each new state,
     * and its seven bytes are also copied to the front of every data packet.
     */
    private byte[] mSppUpgradeRequest = new byte[]{
            0x03, (byte) 0xff, 0x05, 0x00, 0x02, 0x05, 0x01
    };
    /**
     * Open while a transfer runs; null means the next START or CONTINUE reply opens the file again
     * at offset 0.
     */
    private DataInputStream mSppUpgradeInput = null;
    private File mUpgradeFile;
    /**
     * Advances by 119 for each packet sent, not by the bytes actually read, so after a short last
     * chunk it exceeds the file size; it is the basis of the percentage.
     */
    private int mStartOffset = 0;
    private int mPercentage = 0;
    /**
     * Holds the last packet sent, left intact so that RESEND can send it again.
     */
    private byte[] mSppBuffer = new byte[SPP_UPGRADE_BUFFER_SIZE];
    /**
     * True from the band's START reply until its TRANSFER_COMPLETED, COMPLETED or FAIL reply, or
     * until onUpdateFailed is called.
     */
    private boolean isUpdating;

    public enum UpgradeMessage {
        TRANSFER_COMPLETE, UPGRADE_COMPLETE, UPGRADE_PERCENTAGE;

        public static UpgradeMessage valueOf(int what) {
            return (what < 0 || what >= values().length) ? null : values()[what];
        }
    }

    private SppUpgrade() {
    }

    public static SppUpgrade getInstance() {
        if (mInstance == null) {
            mInstance = new SppUpgrade();
        }
        return mInstance;
    }

    public void setSppLink(SppLink sppLink) {
        mSppLink = sppLink;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * Sends nothing to the band; it only drops the stream and counters, so a later START reopens
     * the file and counts from 0.
     */
    public void onUpdateFailed() {
        isUpdating = false;
        closeUpgradeInput();
        mStartOffset = 0;
        mPercentage = 0;
    }

    /**
     * A close error is only logged; the field is nulled regardless, so the next START or CONTINUE
     * reopens the file.
     */
    private void closeUpgradeInput() {
        try {
            if (mSppUpgradeInput != null) mSppUpgradeInput.close();
        } catch (IOException e) {
            if (DEBUG) e.printStackTrace();
        }
        mSppUpgradeInput = null;
    }

    public void setReceiveHandler(Handler handler) {
        mReceiveHandler = handler;
    }

    /**
     * isUpdating becomes true only when the band echoes START; the 0 percent message is posted
     * right away, without waiting for that echo.
     */
    public void startRemoteUpgrade() {
        setRemoteUpgradeState(SmartDeviceParam.REMOTE_UPGRADE_START); // Begin
        mReceiveHandler.obtainMessage(UpgradeMessage.UPGRADE_PERCENTAGE.ordinal(), 0, 0).sendToTarget();
    }

    private void endRemoteUpgradeTransferCompleted() {
        setRemoteUpgradeState(SmartDeviceParam.REMOTE_UPGRADE_TRANSFER_COMPLETED); // End
    }

    public void endRemoteUpgradeReboot() {
        setRemoteUpgradeState(SmartDeviceParam.REMOTE_UPGRADE_REBOOT); // Reboot
    }

    public void endRemoteUpgradeCompleted() {
        setRemoteUpgradeState(SmartDeviceParam.REMOTE_UPGRADE_COMPLETED); // Completed
    }

    public void endRemoteUpgradeFail() {
        setRemoteUpgradeState(SmartDeviceParam.REMOTE_UPGRADE_FAIL); // Failed
    }

    /**
     * Writes the state into the last of the 7 bytes and sends the whole array; the state stays in
     * the shared array until the next call.
     */
    private void setRemoteUpgradeState(int state) {
        int index = mSppUpgradeRequest.length;
        mSppUpgradeRequest[index - 1] = (byte) state;
        mSppLink.sendSppData(mSppUpgradeRequest);
    }

    /**
     * Only a reply whose bytes before the last one equal mSppUpgradeAnswer is acted on, which
     * means it must be exactly 7 bytes (03 00 05 00 02 05, then the state). Replies of any other
     * length or header are ignored, and an empty array makes the copy size -1, which throws
     * NegativeArraySizeException.
     */
    public void handleRemoteUpgradeData(byte[] data) {
        int length = data.length;
        int state;
        byte[] answer = new byte[length - 1];
        System.arraycopy(data, 0, answer, 0, answer.length);
        if (Arrays.equals(mSppUpgradeAnswer, answer)) {
            // The state is read as a signed byte. After isUpdating is updated, every matching
            // reply, including one with an unlisted state, is passed on to sendRemoteUpgradeData.
            state = data[length - 1];
            switch (state) {
                case SmartDeviceParam.REMOTE_UPGRADE_START: // Begin
                    isUpdating = true;
                    break;
                case SmartDeviceParam.REMOTE_UPGRADE_CONTINUE: // Continue
                case SmartDeviceParam.REMOTE_UPGRADE_RESEND:
                    break;
                case SmartDeviceParam.REMOTE_UPGRADE_TRANSFER_COMPLETED: // End
                    isUpdating = false;
                    break;
                case SmartDeviceParam.REMOTE_UPGRADE_REBOOT: // Reboot
                    break;
                case SmartDeviceParam.REMOTE_UPGRADE_COMPLETED: // Completed
                    isUpdating = false;
                    break;
                case SmartDeviceParam.REMOTE_UPGRADE_FAIL: // Failed
                    isUpdating = false;
                    break;
            }
            sendRemoteUpgradeData(state);
        }
    }

    private void sendRemoteUpgradeData(int state) {
        int length;
        int crc;
        int read;
        int percentage;
        if (DEBUG) Log.d(TAG, "Remote upgrade state: " + state);
        switch (state) {
            case SmartDeviceParam.REMOTE_UPGRADE_START: // Begin
            case SmartDeviceParam.REMOTE_UPGRADE_CONTINUE: // Continue
                // The stream is opened on the first START or CONTINUE reply, and the counters are
                // reset here, so a retry after onUpdateFailed starts from the first byte.
                if (mSppUpgradeInput == null) {
                    try {
                        mStartOffset = 0;
                        mPercentage = 0;
                        mUpgradeFile = BtManagerService.getMcuUpgradeFile();
                        // none once a failed upgrade has cleared it (a reply that was on its way)
                        if (mUpgradeFile == null) throw new FileNotFoundException();
                        mSppUpgradeInput = new DataInputStream(new FileInputStream(mUpgradeFile));
                    } catch (FileNotFoundException e) {
                        if (DEBUG) e.printStackTrace();
                        // No file to send: the band is told, and the dropped link fails the upgrade.
                        endRemoteUpgradeFail();
                        mSppLink.disconnect();
                        break;
                    }
                }
                try {
                    // Reads up to 119 bytes straight into the payload area after the 9-byte
                    // header; read may return fewer before end of file, and returns -1 only at end
                    // of file.
                    read = mSppUpgradeInput.read(mSppBuffer, PROTOCOL_BUFFER_SIZE, SPP_UPGRADE_ONE_PACKAGE_SIZE);
                    if (read == -1) {
                        // The stream stays open here and is closed only when the band's
                        // TRANSFER_COMPLETED reply comes back.
                        endRemoteUpgradeTransferCompleted();
                        break;
                    }
                    // A short last read leaves the rest of the 119 bytes zero, not the previous
                    // packet's bytes.
                    Arrays.fill(mSppBuffer, PROTOCOL_BUFFER_SIZE + read, SPP_UPGRADE_BUFFER_SIZE, (byte) 0);
                    // The CRC covers all 119 payload bytes, zero padding included. It is computed
                    // before the header is written, and the two areas don't overlap.
                    crc = crc16(mSppBuffer, PROTOCOL_BUFFER_SIZE, SPP_UPGRADE_ONE_PACKAGE_SIZE);
                    length = mSppUpgradeRequest.length;
                    // Uses the offset from before this packet, so the first packet reports 0. For
                    // example, a total of 11900 with an offset of 5950 gives 5950*100/11900 = 50.
                    // The product stays within int only while the offset is below 21,474,837.
                    percentage = mStartOffset * 100 / BtManagerService.getRemoteUpgradeTotalDataSize();
                    System.arraycopy(mSppUpgradeRequest, 0, mSppBuffer, 0, length);
                    // The copy fills bytes 0..6. Byte 2 becomes 0x7e in the buffer only, leaving
                    // the state request unchanged, and byte 6 is forced to CONTINUE whatever state
                    // the request array last held.
                    mSppBuffer[2] = 0x7e;
                    mSppBuffer[length - 1] = SmartDeviceParam.REMOTE_UPGRADE_CONTINUE;
                    // The CRC's low byte goes to index 7 and its high byte to index 8; (byte)(crc
                    // >> 8) keeps bits 8..15 only.
                    mSppBuffer[length] = (byte) (crc & 0x00ff);
                    mSppBuffer[length + 1] = (byte) (crc >> 8);
                    mSppLink.sendSppData(mSppBuffer);
                    // Advances by a full chunk even when read returned fewer bytes.
                    mStartOffset += SPP_UPGRADE_ONE_PACKAGE_SIZE;
                    // The handler is told only when the whole-number percentage changes, not for
                    // every packet.
                    if (mPercentage != percentage) {
                        mPercentage = percentage;
                        if (DEBUG) Log.d(TAG, "[sendRemoteUpgradeData] percentage: " + percentage);
                        mReceiveHandler.obtainMessage(UpgradeMessage.UPGRADE_PERCENTAGE.ordinal(), percentage, 0).sendToTarget();
                    }
                } catch (IOException e) {
                    // A read error is only logged and nothing is sent, so the exchange waits for
                    // the band's next reply.
                    if (DEBUG) e.printStackTrace();
                }
                break;
            case SmartDeviceParam.REMOTE_UPGRADE_RESEND:
                // Resend the last data packet with state 3
                length = mSppUpgradeRequest.length;
                // The buffer still holds the previous packet's header, payload and CRC, and only
                // the state byte changes; the next CONTINUE packet rewrites it. Before any packet
                // has been sent, the buffer is all zeros except this byte.
                mSppBuffer[length - 1] = SmartDeviceParam.REMOTE_UPGRADE_RESEND;
                mSppLink.sendSppData(mSppBuffer);
                break;
            case SmartDeviceParam.REMOTE_UPGRADE_TRANSFER_COMPLETED: // End
                // Closes the stream only after the band confirms the end of the transfer, then
                // posts TRANSFER_COMPLETE.
                closeUpgradeInput();
                mReceiveHandler.obtainMessage(UpgradeMessage.TRANSFER_COMPLETE.ordinal()).sendToTarget();
                break;
            // REBOOT and FAIL replies get no answer here; for FAIL, handleRemoteUpgradeData has
            // already cleared isUpdating.
            case SmartDeviceParam.REMOTE_UPGRADE_REBOOT: // Reboot
                break;
            case SmartDeviceParam.REMOTE_UPGRADE_COMPLETED: // Completed
                mReceiveHandler.obtainMessage(UpgradeMessage.UPGRADE_COMPLETE.ordinal()).sendToTarget();
                break;
            case SmartDeviceParam.REMOTE_UPGRADE_FAIL: // Failed
                break;
        }
    }

    /**
     * Table-driven CRC starting from 0. For each byte, the crc's high byte XOR the data byte picks
     * a table entry, and crc becomes crc << 8 XOR that entry. crc is never masked, so bits above
     * 15 build up, but the index and the caller read only bits 0..15, so those higher bits never
     * change the result.
     */
    private int crc16(byte[] buffer, int offset, int length) {
        int crc = 0x0000;
        int i = 0;
        while (length-- != 0) {
            // The byte cast makes both operands signed, and a negative result plus 256 gives the
            // unsigned index. For example, high byte 0x12 and data 0xF0 (-16) give 18 ^ -16 = -30,
            // and -30 + 256 = 226 = 0xE2.
            int index = (byte) (crc >> 8) ^ buffer[offset + i++];
            if (index < 0) {
                index += 256;
            }
            crc = crc << 8 ^ CRC_TABLE[index];
        }
        return crc;
    }
}
