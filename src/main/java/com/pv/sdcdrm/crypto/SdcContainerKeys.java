/*
 * Provides constant key names for SDC containers, decoded from encoded literals by StringCipher
 * when the class initialises. All decoding happens in one static block, so the first use of any
 * field runs every decrypt call. An exception there fails class initialisation, and the class
 * stays unusable afterwards. The five public fields are assigned at the end of the block from
 * private names, so each public value equals its private counterpart.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.SDCContainerConstants;

public final class SdcContainerKeys extends SDCContainerConstants {

    private static final String contentKeyName;
    private static final String metadataKeyName;
    private static final String labelOne;
    private static final String labelTwo;
    private static final String labelThree;
    private static final String labelFour;
    private static final String labelFive;
    private static final String labelSix;
    private static final String labelSeven;
    private static final String labelEight;
    private static final String labelNine;
    private static final String labelTen;
    private static final String labelEleven;
    private static final String labelTwelve;
    private static final String labelThirteen;
    private static final String labelFourteen;
    private static final String labelFifteen;
    private static final String wrapperKeyName;
    private static final String labelSeventeen;
    private static final String labelEighteen;
    private static final String labelNineteen;
    private static final String labelTwenty;
    private static final String keyAliasName;
    private static final String labelTwentyOne;
    private static final String labelTwentyTwo;
    private static final String labelTwentyThree;
    private static final String labelTwentyFour;
    private static final String labelTwentyFive;
    private static final String macKeyName;
    private static final String labelTwentySix;
    /**
     * Public constants; each one is assigned once, from the matching private name, at the end of
     * the static block.
     */
    public static final String wrapperKey;
    public static final String keyAlias;
    public static final String contentKey;
    public static final String macKey;
    public static final String metadataKey;

    static {

        // Labels are decoded in this fixed order, before the key names, and each literal is passed
        // to StringCipher exactly as written.
        labelOne = StringCipher.decrypt(" yw-CfL");
        labelTwo = StringCipher.decrypt("bPB3h.Kk");
        labelThree = StringCipher.decrypt("bPB3h.bKbdM");
        labelFour = StringCipher.decrypt("bPB3h.dMm.xHNdK3");
        labelFive = StringCipher.decrypt("dK3MmWM.2BW2.BdYjPKb21");
        labelSix = StringCipher.decrypt("bPB3h.BdNH1.mB1M");
        labelSeven = StringCipher.decrypt("dK3MmWM.2BW2.kKYMWb");
        labelEight = StringCipher.decrypt("dK3MmWM.MmkkBbM.xdBKm");
        labelNine = StringCipher.decrypt("bPB3h.YMmPM");
        labelTen = StringCipher.decrypt("dK3MmWM.xdBn4jHmb");
        labelEleven = StringCipher.decrypt("bPB3h.BdNH1.mH1NMP");
        labelTwelve = StringCipher.decrypt("WHNW3PKxbKjm8MbBpK3MmWM");
        labelThirteen = StringCipher.decrypt("bPB3h.dMm.xPKZBbM.xdBKm");
        labelFourteen = StringCipher.decrypt("dK3MmWM.bPB3hKmY.HPd");
        labelFifteen = StringCipher.decrypt("bPB3h.mH1NMP");
        labelSeventeen = StringCipher.decrypt("3jHmbMPpK1KbMkadBnNB3h");
        labelEighteen = StringCipher.decrypt("bPB3h.BPbKWb");
        labelNineteen = StringCipher.decrypt("HmdK1KbMkadBnNB3h");
        labelTwenty = StringCipher.decrypt("bPB3h.dMm.WM3jmkW");
        labelTwentyOne = StringCipher.decrypt("bK1MpK1KbMkadBnNB3h");
        labelTwentyTwo = StringCipher.decrypt("dK3MmWM.YPB3MxMPKjk");
        labelTwentyThree = StringCipher.decrypt("dK3MmWM.WbBPbkBbM.xdBKm");
        labelTwentyFour = StringCipher.decrypt("WHNW3PKxbKjmadBnNB3h");
        labelTwentyFive = StringCipher.decrypt("bPB3h.kBbM");
        labelTwentySix = StringCipher.decrypt("bPB3h.dMm.xPKZBbM.3Kx2MPMk");

        // The five names behind the public constants are decoded after the labels.
        wrapperKeyName = StringCipher.decrypt("kP1.ZMPWKjm");
        keyAliasName = StringCipher.decrypt("kP1.2BW2");
        contentKeyName = StringCipher.decrypt("Z1.bnxM");
        macKeyName = StringCipher.decrypt("bMWbEc8");
        metadataKeyName = StringCipher.decrypt("dKZMEc8");

        // These copies must come after the decoding above, because reading a static final before
        // its assignment inside this block would not compile.
        wrapperKey = wrapperKeyName;
        keyAlias = keyAliasName;
        contentKey = contentKeyName;
        macKey = macKeyName;
        metadataKey = metadataKeyName;
    }

}//SdcContainerKeys
