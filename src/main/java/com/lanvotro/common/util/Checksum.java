package com.lanvotro.common.util;

import java.util.zip.CRC32;

public class Checksum {

    /**
     * @return the CRC-32 checksum of the bytes
     */
    public long get(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }
}
