package app.cache.proto;

import com.google.tagmanager.q.l;
import com.google.tagmanager.q.t;

import java.io.IOException;

/**
 * Message with two required int fields: first (field 1, bit 1) and second (field 2, bit 2).
 */
public final class IntPair extends com.google.tagmanager.q.j implements IntPairOrBuilder {

    public static t<IntPair> PARSER;
    private static final IntPair defaultInstance = new IntPair(true);
    private int bitField;
    private int first;
    private byte memoizedIsInitialized = (byte) -1;
    private int second;
    private final com.google.tagmanager.q.e_2 unknownFields;

    static {
        PARSER = new com.google.tagmanager.q.c_2<IntPair>() {
            @Override
            public IntPair a(com.google.tagmanager.q.f_2 input, com.google.tagmanager.q.h extensionRegistry) throws l {
                return new IntPair(input, extensionRegistry);
            }
        };
        defaultInstance.initFields();
    }

    private IntPair(com.google.tagmanager.q.f_2 input, com.google.tagmanager.q.h extensionRegistry) throws l {
        initFields();
        com.google.tagmanager.q.e_2.b_2 unknownFields = com.google.tagmanager.q.e_2.h();
        com.google.tagmanager.q.g output = com.google.tagmanager.q.g.a(unknownFields);
        boolean done = false;
        try {
            while (!done) {
                int tag = input.n();
                if (tag == 0) {
                    done = true;
                } else if (tag == 8) {
                    // Tag 8 is field 1 and tag 16 is field 2, both varints. A repeated tag
                    // overwrites the earlier value.
                    this.bitField |= 1;
                    this.first = input.g();
                } else if (tag == 16) {
                    this.bitField |= 2;
                    this.second = input.g();
                } else if (!a(input, output, extensionRegistry, tag)) {
                    done = true;
                }
            }
        } catch (l e) {
            e.a(this);
            throw e;
        } catch (IOException e2) {
            l wrapped = new l(e2.getMessage());
            wrapped.a(this);
            throw wrapped;
        } finally {
            try {
                output.a();
            } catch (IOException e3) {
            } finally {
                // Assigned in an inner finally so the final field is always set. An IOException
                // from the flush is dropped.
                this.unknownFields = unknownFields.b();
            }
            d();
        }
    }

    /**
     * Used only for defaultInstance. Its fields are filled by initFields in the static block.
     */
    private IntPair(boolean noInit) {
        this.unknownFields = com.google.tagmanager.q.e_2.a;
    }

    private void initFields() {
        this.first = 0;
        this.second = 0;
    }

    @Override
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == (byte) 1) {
            return true;
        }
        if (isInitialized == (byte) 0) {
            return false;
        }
        // Both fields are required, so missing either makes the message uninitialized. The answer
        // is memoized.
        if (!hasFirst()) {
            this.memoizedIsInitialized = (byte) 0;
            return false;
        } else if (hasSecond()) {
            this.memoizedIsInitialized = (byte) 1;
            return true;
        } else {
            this.memoizedIsInitialized = (byte) 0;
            return false;
        }
    }

    public boolean hasFirst() {
        return (this.bitField & 1) == 1;
    }

    public int getFirst() {
        return this.first;
    }

    public boolean hasSecond() {
        return (this.bitField & 2) == 2;
    }

    public int getSecond() {
        return this.second;
    }

    @Override
    public t<IntPair> b() {
        return PARSER;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntPair)) {
            return super.equals(obj);
        }
        IntPair other = (IntPair) obj;
        // Presence is compared before values, so an explicit 0 differs from an unset field.
        boolean result = hasFirst() == other.hasFirst();
        if (hasFirst()) {
            result = result && getFirst() == other.getFirst();
        }
        result = result && hasSecond() == other.hasSecond();
        if (hasSecond()) {
            result = result && getSecond() == other.getSecond();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // the base class keeps the memoized hash code in field a
        int i = this.a;
        if (i != 0) {
            return i;
        }
        int hash = 779 + IntPair.class.hashCode();
        if (hasFirst()) {
            // For example, with hash h and first 5 this gives ((h*37)+1)*53+5.
            hash = (((hash * 37) + 1) * 53) + getFirst();
        }
        if (hasSecond()) {
            hash = (((hash * 37) + 2) * 53) + getSecond();
        }
        i = (hash * 29) + this.unknownFields.hashCode();
        this.a = i;
        return i;
    }
}
