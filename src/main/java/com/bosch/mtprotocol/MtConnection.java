package com.bosch.mtprotocol;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte stream link to an MtDevice. The protocol writes frames to the output stream and reads
 * frames from the input stream; both are null while the connection is not open.
 */
public interface MtConnection {

    void openConnection();

    void closeConnection();

    InputStream getInputStream();

    OutputStream getOutputStream();
}
