/*
 * Compresses a short XML log containing Chinese text, checks the prefix of the packed string,
 * restores the original with deCompress, and expects null when the input is not compressed.
 */
package com.minedex.dsgc.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MsgCompressUtilTest {

    @Test
    void compressesToZlibBase64AndBack() {
        String msg = "<esbLog><sn>S001</sn><logBD>报文内容</logBD></esbLog>";
        String packed = MsgCompressUtil.compress(msg);
        assertTrue(packed.startsWith("eJ"), packed);
        assertEquals(msg, MsgCompressUtil.deCompress(packed));
        assertNull(MsgCompressUtil.deCompress("not compressed"));
    }
}
