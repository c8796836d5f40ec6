/*
 * Holds one card reader's identity: model type, address, name, service UUID and main software
 * version, plus two flags classed by service UUID. The five-argument constructor derives both
 * flags by passing the stored UUID to CardReaderHelper. The deprecated seven-argument constructor
 * takes the flags from the caller instead. Fields are set only in the constructors and exposed
 * through getters, with no setters.
 */
package com.sumup.reader.core.model;

import com.sumup.reader.core.CardReaderHelper;

import java.util.Objects;

import java.util.UUID;

public class Reader {

    /**
     * Each reader model carries a lowercase display string, which can be read back only through
     * the deprecated getter.
     */
    public enum Type {
        PIN_PLUS("pin+"),
        PIN_PLUS_LITE("pin+ lite"),
        AIR("air"),
        AIR_LITE("air lite"),
        THREE_G("3g"),
        SOLO("solo");

        private String mSumUpName;

        Type(String sumUpName) {
            mSumUpName = sumUpName;
        }

        @Deprecated
        public final String getSumUpName() {
            return mSumUpName;
        }
    }

    private Type mReaderType;
    private String mAddress;
    private String mName;
    private UUID mServiceUUID;
    private String mMainSoftwareVersion;
    private boolean mIsPinPlusCSR;
    private boolean mIsPinPlusWuble;

    public Reader(Type readerType, String address, String name, UUID serviceUUID,
                  String mainSoftwareVersion) {
        Objects.toString(readerType);
        Objects.toString(serviceUUID);
        mReaderType = readerType;
        mAddress = address;
        mName = name;
        mServiceUUID = serviceUUID;
        mMainSoftwareVersion = mainSoftwareVersion;
        // Runs after the service UUID field is assigned, because the helper reads it through
        // getServiceUUID; moving these calls earlier would classify null instead of the given
        // UUID.
        mIsPinPlusWuble = isPinPlusWuble();
        mIsPinPlusCSR = isPinPlusCSR();
    }

    @Deprecated
    public Reader(Type readerType, String address, String name, UUID serviceUUID, String mainSoftwareVersion, boolean isPinPlusWuble, boolean isPinPlusCSR) {
        Objects.toString(readerType);
        Objects.toString(serviceUUID);

        mReaderType = readerType;
        mAddress = address;
        mName = name;
        mServiceUUID = serviceUUID;
        mMainSoftwareVersion = mainSoftwareVersion;
        mIsPinPlusWuble = isPinPlusWuble;
        mIsPinPlusCSR = isPinPlusCSR;
    }


    public Type getReaderType() {
        return mReaderType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    public String getMainSoftwareVersion() {
        return mMainSoftwareVersion;
    }

    public boolean getIsPinPlusWuble() {
        return mIsPinPlusWuble;
    }

    public boolean getIsPinPlusCSR() {
        return mIsPinPlusCSR;
    }

    /**
     * Called only from the five-argument constructor, so the flag is fixed at construction and
     * does not follow later state.
     */
    private boolean isPinPlusWuble() {
        return CardReaderHelper.isPinPlusWuble(getServiceUUID());
    }

    private boolean isPinPlusCSR() {
        return CardReaderHelper.isPinPlusCSR(getServiceUUID());
    }

}
