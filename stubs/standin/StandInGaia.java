/*
 * Stand-in for the wristband's Bluetooth chip (a CSR part) on its GAIA link: the band's side of the
 * VM upgrade of its Bluetooth firmware, as StandInBand serves it on an RFCOMM link whose first byte
 * is a GAIA start of frame. Frames are GAIA v1 [FF, 01, flags, length, vendor (2), command (2),
 * payload, (checksum)]. Every command is acknowledged (command | 0x8000, [status]); upgrade
 * packets [opcode, length (2, BE), data] come in VM_UPGRADE_CONTROL (0x0642) and go back in
 * VMU_PACKET event notifications (0x4003, [0x12, opcode, length (2, BE), data]) while the phone has
 * registered for them. The band asks for the file in chunks, checks the received bytes against the
 * file id the phone gave (the last four bytes of the file's MD5), reboots after the transfer
 * (closing the link), and commits the image when the phone reconnects and confirms.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class StandInGaia {
    static final int SOF = 0xFF;
    private static final int VERSION = 1;
    private static final int FLAG_CHECK = 0x01;
    private static final int VENDOR_CSR = 0x000A;
    private static final int ACK = 0x8000;

    private static final int REGISTER_NOTIFICATION = 0x4001;
    private static final int EVENT_NOTIFICATION = 0x4003;
    private static final int CANCEL_NOTIFICATION = 0x4004;
    private static final int VM_UPGRADE_CONNECT = 0x0640;
    private static final int VM_UPGRADE_DISCONNECT = 0x0641;
    private static final int VM_UPGRADE_CONTROL = 0x0642;
    private static final int VMU_PACKET = 0x12;

    private static final int SUCCESS = 0;
    private static final int NOT_SUPPORTED = 1;
    private static final int INCORRECT_STATE = 6;

    // upgrade opcodes
    private static final int START_REQ = 0x01;
    private static final int START_CFM = 0x02;
    private static final int DATA_BYTES_REQ = 0x03;
    private static final int DATA = 0x04;
    private static final int ABORT_REQ = 0x07;
    private static final int ABORT_CFM = 0x08;
    private static final int TRANSFER_COMPLETE_IND = 0x0B;
    private static final int TRANSFER_COMPLETE_RES = 0x0C;
    private static final int IN_PROGRESS_RES = 0x0E;
    private static final int COMMIT_REQ = 0x0F;
    private static final int COMMIT_CFM = 0x10;
    private static final int ERROR_WARN_IND = 0x11;
    private static final int COMPLETE_IND = 0x12;
    private static final int SYNC_REQ = 0x13;
    private static final int SYNC_CFM = 0x14;
    private static final int START_DATA_REQ = 0x15;
    private static final int IS_VALIDATION_DONE_REQ = 0x16;

    // resume points
    private static final int RESUME_START = 0;
    private static final int RESUME_PRE_VALIDATE = 1;
    private static final int RESUME_PRE_REBOOT = 2;
    private static final int RESUME_POST_REBOOT = 3;
    private static final int RESUME_COMMIT = 4;

    /** Bytes the band asks for at a time. */
    static final int CHUNK = 1000;
    private static final int PROTOCOL_VERSION = 3;
    private static final int ERROR_FILE_ID = 0x0021;

    private final StandInBand mBand;
    // upgrade state, kept across the reboot
    private byte[] mFileId;
    private int mResumePoint = RESUME_START;
    private ByteArrayOutputStream mReceived;
    private int mRequested;
    private byte[] mImage;
    // per link
    private boolean mRegistered;

    StandInGaia(StandInBand band) {
        mBand = band;
    }

    synchronized byte[] getImage() {
        return mImage;
    }

    /** Serves one link until the phone or the band's reboot ends it. */
    void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream fromPhone = new DataInputStream(in);
        synchronized (this) {
            mRegistered = false;
        }
        while (!Thread.currentThread().isInterrupted()) {
            byte[] head = new byte[8];
            fromPhone.readFully(head);
            if ((head[0] & 0xFF) != SOF || head[1] != VERSION) {
                continue;
            }
            byte[] payload = new byte[head[3] & 0xFF];
            fromPhone.readFully(payload);
            if ((head[2] & FLAG_CHECK) != 0) {
                fromPhone.readByte();
            }
            int command = ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
            if (command(command, payload, out)) {
                // the band reboots: its end of the link closes
                out.close();
                throw new EOFException("rebooting");
            }
        }
    }

    /** Acknowledges and carries out one command; true when the band reboots after it. */
    private synchronized boolean command(int command, byte[] payload, OutputStream out) throws IOException {
        switch (command) {
            case REGISTER_NOTIFICATION:
            case CANCEL_NOTIFICATION:
                boolean vmu = payload.length > 0 && payload[0] == VMU_PACKET;
                if (vmu) {
                    mRegistered = command == REGISTER_NOTIFICATION;
                }
                ack(out, command, vmu ? SUCCESS : NOT_SUPPORTED);
                return false;
            case VM_UPGRADE_CONNECT:
            case VM_UPGRADE_DISCONNECT:
                ack(out, command, SUCCESS);
                return false;
            case VM_UPGRADE_CONTROL:
                if (payload.length < 3) {
                    ack(out, command, INCORRECT_STATE);
                    return false;
                }
                ack(out, command, SUCCESS);
                int length = Math.min(((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF), payload.length - 3);
                return upgrade(payload[0] & 0xFF, Arrays.copyOfRange(payload, 3, 3 + length), out);
            default:
                ack(out, command, NOT_SUPPORTED);
                return false;
        }
    }

    private boolean upgrade(int opcode, byte[] data, OutputStream out) throws IOException {
        switch (opcode) {
            case SYNC_REQ:
                byte[] fileId = Arrays.copyOf(data, 4);
                if (!Arrays.equals(fileId, mFileId)) {
                    // another file: start over
                    mFileId = fileId;
                    mResumePoint = RESUME_START;
                    mReceived = null;
                }
                event(out, SYNC_CFM, mResumePoint, fileId[0], fileId[1], fileId[2], fileId[3], PROTOCOL_VERSION);
                break;
            case START_REQ:
                int battery = mBand.getBattery();
                event(out, START_CFM, SUCCESS, battery >> 8, battery);
                break;
            case START_DATA_REQ:
                mReceived = new ByteArrayOutputStream();
                requestData(out);
                break;
            case DATA:
                if (mReceived == null || data.length == 0) {
                    event(out, ERROR_WARN_IND, 0, ERROR_FILE_ID);
                    break;
                }
                mReceived.write(data, 1, data.length - 1);
                mRequested -= data.length - 1;
                if (data[0] == 1) {
                    mResumePoint = RESUME_PRE_VALIDATE;
                } else if (mRequested <= 0) {
                    requestData(out);
                }
                break;
            case IS_VALIDATION_DONE_REQ:
                if (mResumePoint >= RESUME_PRE_VALIDATE && mReceived != null
                        && Arrays.equals(fileId(mReceived.toByteArray()), mFileId)) {
                    mResumePoint = RESUME_PRE_REBOOT;
                    event(out, TRANSFER_COMPLETE_IND);
                } else {
                    event(out, ERROR_WARN_IND, 0, ERROR_FILE_ID);
                }
                break;
            case TRANSFER_COMPLETE_RES:
                if (mResumePoint == RESUME_PRE_REBOOT && data.length > 0 && data[0] == 0) {
                    mResumePoint = RESUME_POST_REBOOT;
                    return true;
                }
                break;
            case IN_PROGRESS_RES:
                if (mResumePoint == RESUME_POST_REBOOT) {
                    mResumePoint = RESUME_COMMIT;
                    event(out, COMMIT_REQ);
                }
                break;
            case COMMIT_CFM:
                if (mResumePoint == RESUME_COMMIT && data.length > 0 && data[0] == 0) {
                    mImage = mReceived.toByteArray();
                    mReceived = null;
                    mFileId = null;
                    mResumePoint = RESUME_START;
                    event(out, COMPLETE_IND);
                }
                break;
            case ABORT_REQ:
                mReceived = null;
                mFileId = null;
                mResumePoint = RESUME_START;
                event(out, ABORT_CFM);
                break;
            default:
                break;
        }
        return false;
    }

    /** DATA_BYTES_REQ [count (4), skip (4)]: the next chunk, right after what the band has. */
    private void requestData(OutputStream out) throws IOException {
        mRequested = CHUNK;
        event(out, DATA_BYTES_REQ, 0, 0, CHUNK >> 8, CHUNK, 0, 0, 0, 0);
    }

    private void event(OutputStream out, int opcode, int... data) throws IOException {
        if (!mRegistered) {
            return;
        }
        byte[] payload = new byte[4 + data.length];
        payload[0] = VMU_PACKET;
        payload[1] = (byte) opcode;
        payload[2] = (byte) (data.length >> 8);
        payload[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            payload[4 + i] = (byte) data[i];
        }
        frame(out, EVENT_NOTIFICATION, payload);
    }

    private void ack(OutputStream out, int command, int status) throws IOException {
        frame(out, command | ACK, new byte[] {(byte) status});
    }

    private void frame(OutputStream out, int command, byte[] payload) throws IOException {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) SOF;
        frame[1] = VERSION;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (VENDOR_CSR >> 8);
        frame[5] = (byte) VENDOR_CSR;
        frame[6] = (byte) (command >> 8);
        frame[7] = (byte) command;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        out.write(frame);
        out.flush();
    }

    /** The last four bytes of the MD5 of the bytes. */
    private static byte[] fileId(byte[] bytes) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes);
            return Arrays.copyOfRange(md5, 12, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
