/*
 * Keeps one TCP connection to the tracking server, sends each packet over it and waits for a
 * two-byte reply. The connection opens on the first send and is reused afterwards. After a failed
 * send it is closed and cleared so the next send reconnects. The server address is chosen once,
 * when the single instance is built, so later changes to the stored IP take effect only in a new
 * process.
 */
package com.welratec.btrackdriver.extra;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {

    private static SocketClient instance;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private DataOutputStream dataOutputStream;
    private String serverIp;
    private AppPreferences preferences;

    private SocketClient(Context context) {
        preferences = new AppPreferences(context);
        resolveServerIp();
    }

    public static SocketClient getInstance(Context context) {
        if (instance == null)
            instance = new SocketClient(context);
        return instance;
    }

    private void disconnect() {
        try {
            if (socket != null) {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                socket.close();
                // Clearing the reference is what makes the next sendCommand open a new connection.
                socket = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // The test activation key routes packets to a fixed test server.
    private void resolveServerIp() {
        serverIp = preferences.getString(PreferenceKeys.PREF_ACTIVATION_KEY).equalsIgnoreCase("testvendor") ? "203.0.113.10" : preferences.getString(PreferenceKeys.PREF_IP_ADDRESS);
    }

    // The server acknowledges each packet with "OK".
    public boolean sendCommand(String command) {
        try {
            if (socket == null) {
                socket = new Socket();
                // Connects to port 5217 with a 5000 ms connect timeout. The 3000 ms read timeout
                // makes a silent server throw SocketTimeoutException, which the catch below turns
                // into false.
                socket.connect(new InetSocketAddress(serverIp, 5217), 5000);
                socket.setSoTimeout(3000);
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                dataOutputStream = new DataOutputStream(outputStream);
                dataOutputStream.write(command.getBytes());
                dataOutputStream.flush();
                byte[] buffer = new byte[2];
                // Reads at most two bytes, and the reply is compared ignoring case, so "ok" also
                // counts. If the server has closed the stream, read returns -1, the String
                // constructor throws, and the catch reports failure.
                int bytesRead = inputStream.read(buffer, 0, buffer.length);
                String response = new String(buffer, 0, bytesRead);
                if (response.equalsIgnoreCase("OK")) {
                    return true;
                } else {
                    disconnect();
                    return false;
                }

            } else {
                // Same exchange over the already-open connection.
                dataOutputStream.write(command.getBytes());
                dataOutputStream.flush();
                byte[] buffer = new byte[2];
                int bytesRead = inputStream.read(buffer, 0, buffer.length);
                String response = new String(buffer, 0, bytesRead);
                if (response.equalsIgnoreCase("OK")) {
                    return true;
                } else {
                    disconnect();
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Error", "Error" + ex.toString());
            // Any exception drops the connection so the next call starts fresh.
            disconnect();
            return false;
        }
    }
}
