package app.cache.proto;

import com.google.tagmanager.q.l;
import com.google.tagmanager.q.t;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Message fields are enabled (1), firstNumber (2, required), repeated values (3), secondNumber (4)
 * and checked (6). Presence bits are firstNumber 1, secondNumber 2, checked 4 and enabled 8.
 */
public final class ValueList extends com.google.tagmanager.q.j implements ValueListOrBuilder {

    public static t<ValueList> PARSER;
    private static final ValueList defaultInstance = new ValueList(true);
    private boolean checked;
    private boolean enabled;
    private int firstNumber;
    private int secondNumber;
    private int bitField;
    private byte memoizedIsInitialized = (byte) -1;
    private List<Integer> values;
    private final com.google.tagmanager.q.e_2 unknownFields;

    static {
        PARSER = new com.google.tagmanager.q.c_2<ValueList>() {
            @Override
            public ValueList a(com.google.tagmanager.q.f_2 input, com.google.tagmanager.q.h extensionRegistry) throws l {
                return new ValueList(input, extensionRegistry);
            }
        };
        defaultInstance.initFields();
    }

    private ValueList(com.google.tagmanager.q.f_2 input, com.google.tagmanager.q.h extensionRegistry) throws l {
        initFields();
        // Bit 1 records that values was replaced by a fresh ArrayList during this parse. Until
        // then it is the immutable empty list.
        int mutable_bitField = 0;
        com.google.tagmanager.q.e_2.b_2 unknownFields = com.google.tagmanager.q.e_2.h();
        com.google.tagmanager.q.g output = com.google.tagmanager.q.g.a(unknownFields);
        boolean done = false;
        try {
            while (!done) {
                int tag = input.n();
                if (tag == 0) {
                    done = true;
                } else if (tag == 8) {
                    this.bitField |= 8;
                    this.enabled = input.c();
                } else if (tag == 16) {
                    this.bitField |= 1;
                    this.firstNumber = input.g();
                } else if (tag == 24) {
                    // Tag 24 is field 3 as a single varint. Each tag appends one element after any
                    // already read.
                    if ((mutable_bitField & 1) != 1) {
                        this.values = new ArrayList<>();
                        mutable_bitField |= 1;
                    }
                    this.values.add(Integer.valueOf(input.g()));
                } else if (tag == 26) {
                    // packed form: read values up to the pushed limit, then restore the old limit
                    tag = input.c(input.l());
                    // Tag 26 is field 3 length-delimited, appending to the same list as tag 24. An
                    // empty packed run creates no list, so values stays empty.
                    if ((mutable_bitField & 1) != 1 && input.a() > 0) {
                        this.values = new ArrayList<>();
                        mutable_bitField |= 1;
                    }
                    while (input.a() > 0) {
                        this.values.add(Integer.valueOf(input.g()));
                    }
                    // tag now holds the saved limit. The next iteration reads a fresh tag, so
                    // reusing the variable is harmless.
                    input.b(tag);
                } else if (tag == 32) {
                    this.bitField |= 2;
                    this.secondNumber = input.g();
                } else if (tag == 48) {
                    this.bitField |= 4;
                    this.checked = input.c();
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
            // This runs on failure too, so values is never left as a mutable ArrayList.
            if ((mutable_bitField & 1) == 1) {
                this.values = Collections.unmodifiableList(this.values);
            }
            try {
                output.a();
            } catch (IOException e3) {
            } finally {
                this.unknownFields = unknownFields.b();
            }
            d();
        }
    }

    private ValueList(boolean noInit) {
        this.unknownFields = com.google.tagmanager.q.e_2.a;
    }

    private void initFields() {
        // The shared empty list is immutable. Parsing replaces it instead of adding to it.
        this.values = Collections.emptyList();
        this.firstNumber = 0;
        this.secondNumber = 0;
        this.checked = false;
        this.enabled = false;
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
        // firstNumber is required. The result is memoized in memoizedIsInitialized: -1 means
        // unknown, 0 false, 1 true.
        if (hasFirstNumber()) {
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }
        this.memoizedIsInitialized = (byte) 0;
        return false;
    }

    public List<Integer> getValuesList() {
        return this.values;
    }

    public int getValuesCount() {
        return this.values.size();
    }

    public boolean hasFirstNumber() {
        return (this.bitField & 1) == 1;
    }

    public int getFirstNumber() {
        return this.firstNumber;
    }

    public boolean hasEnabled() {
        return (this.bitField & 8) == 8;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean hasSecondNumber() {
        return (this.bitField & 2) == 2;
    }

    public int getSecondNumber() {
        return this.secondNumber;
    }

    public boolean hasChecked() {
        return (this.bitField & 4) == 4;
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public t<ValueList> b() {
        return PARSER;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ValueList)) {
            return super.equals(obj);
        }
        ValueList other = (ValueList) obj;
        // Lists compare element by element in order. Presence is compared before the other values,
        // so an explicit 0 or false differs from unset.
        boolean result = getValuesList().equals(other.getValuesList());
        result = result && hasFirstNumber() == other.hasFirstNumber();
        if (hasFirstNumber()) {
            result = result && getFirstNumber() == other.getFirstNumber();
        }
        result = result && hasSecondNumber() == other.hasSecondNumber();
        if (hasSecondNumber()) {
            result = result && getSecondNumber() == other.getSecondNumber();
        }
        result = result && hasChecked() == other.hasChecked();
        if (hasChecked()) {
            result = result && isChecked() == other.isChecked();
        }
        result = result && hasEnabled() == other.hasEnabled();
        if (hasEnabled()) {
            result = result && isEnabled() == other.isEnabled();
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
        int hash = 779 + ValueList.class.hashCode();
        // An empty list adds nothing, matching equals. The numbers mixed in are field numbers: 3,
        // 2, 4, 6 and 1.
        if (getValuesCount() > 0) {
            hash = (((hash * 37) + 3) * 53) + getValuesList().hashCode();
        }
        if (hasFirstNumber()) {
            hash = (((hash * 37) + 2) * 53) + getFirstNumber();
        }
        if (hasSecondNumber()) {
            hash = (((hash * 37) + 4) * 53) + getSecondNumber();
        }
        if (hasChecked()) {
            hash = (((hash * 37) + 6) * 53) + com.google.tagmanager.q.k.a(isChecked());
        }
        if (hasEnabled()) {
            hash = (((hash * 37) + 1) * 53) + com.google.tagmanager.q.k.a(isEnabled());
        }
        i = (hash * 29) + this.unknownFields.hashCode();
        this.a = i;
        return i;
    }
}
