/*
 * Checks the generated CacheConfig, IntPair and ValueList messages against hand-written wire
 * bytes. Each test parses through a message's PARSER, then compares getters, equality and the
 * bytes written back. Unknown fields the parser keeps take part in both equality and output, and
 * inputs that end early must raise InvalidProtocolBufferException.
 */
package app.cache.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.util.Arrays;

import org.junit.Test;

public class CacheMessagesTest {

    /**
     * Each int is narrowed to a byte, so values above 127 keep only their low eight bits: 0xff
     * becomes the byte -1, which is what the parsers see.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void cacheConfigBuiltWritesBytesThatParseBack() throws Exception {
        CacheConfig config = CacheConfig.newBuilder()
                .setCacheType(CacheConfig.CacheType.PUBLIC).setMaxAge(300).setSharedMaxAge(0).build();
        byte[] data = config.toByteArray();

        CacheConfig parsed = CacheConfig.PARSER.parseFrom(data);
        assertEquals(config, parsed);
        assertEquals(CacheConfig.CacheType.PUBLIC, parsed.getCacheType());
        assertEquals(300, parsed.getMaxAge());
        // The shared max age was set explicitly to 0, so its presence is recorded and survives the
        // round trip even though 0 is the default.
        assertTrue(parsed.hasSharedMaxAge());
        // Merging the same bytes into an empty builder must give the parsed message, and so must
        // copying it through toBuilder.
        assertEquals(parsed, CacheConfig.newBuilder().mergeFrom(data).build());
        assertEquals(parsed, parsed.toBuilder().build());
    }

    @Test
    public void cacheConfigKeepsAnUnknownCacheTypeAndWritesItBack() throws Exception {
        // The first value is a cache type the enum does not define; parsing keeps it as unknown
        // data instead of failing.
        byte[] data = bytes(8, 9, 16, 5);
        CacheConfig parsed = CacheConfig.PARSER.parseFrom(data);
        assertFalse(parsed.hasCacheType());
        // With no recognised value present, the getter falls back to NO_CACHE.
        assertEquals(CacheConfig.CacheType.NO_CACHE, parsed.getCacheType());
        assertEquals(5, parsed.getMaxAge());
        // Writing puts the recognised max age first and the kept unknown bytes after it, so the
        // output is the input reordered.
        assertArrayEquals(bytes(16, 5, 8, 9), parsed.toByteArray());
    }

    @Test
    public void intPairParsesAndWritesBack() throws Exception {
        // The second field takes two bytes and reads back as 255.
        IntPair pair = IntPair.PARSER.parseFrom(bytes(8, 5, 16, 0xff, 0x01));
        assertEquals(5, pair.getFirst());
        assertEquals(255, pair.getSecond());
        assertEquals(pair, IntPair.PARSER.parseFrom(pair.toByteArray()));
    }

    @Test
    public void valueListParsesPackedAndUnpackedValues() throws Exception {
        byte[] unpacked = bytes(8, 1, 16, 3, 24, 1, 24, 2, 32, 4, 48, 0);
        ValueList fromUnpacked = ValueList.PARSER.parseFrom(unpacked);
        // Same content as the unpacked input, except that the values list is written as one packed
        // run.
        ValueList fromPacked = ValueList.PARSER.parseFrom(bytes(8, 1, 16, 3, 26, 2, 1, 2, 32, 4, 48, 0));

        assertEquals(Arrays.asList(1, 2), fromPacked.getValuesList());
        assertEquals(fromUnpacked, fromPacked);
        assertTrue(fromPacked.isEnabled());
        assertEquals(3, fromPacked.getFirstNumber());
        assertEquals(4, fromPacked.getSecondNumber());
        assertTrue(fromPacked.hasChecked());
        assertFalse(fromPacked.isChecked());
        // Writing the message parsed from packed input gives the unpacked bytes, so the input's
        // encoding is not kept.
        assertArrayEquals(unpacked, fromPacked.toByteArray());

        // The same known fields with another unknown field (9): unequal, as their hash codes are.
        ValueList withUnknown = ValueList.PARSER.parseFrom(bytes(8, 1, 16, 3, 26, 2, 1, 2, 32, 4, 48, 0, 72, 1));
        assertFalse(fromPacked.equals(withUnknown) || withUnknown.equals(fromPacked));
        // The same rule holds for the other two messages: one trailing unknown field alone makes
        // them unequal.
        assertFalse(IntPair.PARSER.parseFrom(bytes(8, 5, 16, 1)).equals(IntPair.PARSER.parseFrom(bytes(8, 5, 16, 1, 24, 2))));
        assertFalse(CacheConfig.PARSER.parseFrom(bytes(16, 5)).equals(CacheConfig.PARSER.parseFrom(bytes(16, 5, 8, 9))));
    }

    @Test
    public void truncatedOrIncompleteMessagesAreRejected() {
        // Parsers and inputs are paired by index, so both arrays must keep the same length and
        // order.
        Parser<?>[] parsers = {CacheConfig.PARSER, IntPair.PARSER, ValueList.PARSER};
        byte[][] inputs = {bytes(16, 0x80), bytes(8, 5, 16), bytes(16, 3, 26, 3, 1)};
        for (int i = 0; i < parsers.length; i++) {
            try {
                parsers[i].parseFrom(inputs[i]);
                fail("parsed " + Arrays.toString(inputs[i]));
            } catch (InvalidProtocolBufferException expected) {
            }
        }
        // IntPair needs both fields
        try {
            IntPair.PARSER.parseFrom(bytes(8, 5));
            fail();
        } catch (InvalidProtocolBufferException expected) {
        }
    }
}
