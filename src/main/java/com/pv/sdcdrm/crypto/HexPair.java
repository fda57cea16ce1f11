/*
 * Holds two byte arrays and converts them to and from a delimited hex text form.
 */
package com.pv.sdcdrm.crypto;

public final class HexPair {

    private static final String hexMarker;
    static { hexMarker=StringCipher.decrypt("tT"); }

    private byte[] second=null;
    private byte[] first=null;

    public HexPair(String definition) {
        // The first character is the delimiter. For "xABxCD", pos is 3, the key is "AB" and the
        // value is "CD". An empty string, or one with no second delimiter, throws.
        int pos=definition.indexOf(definition.charAt(0), 1);
        String xkey=definition.substring(1, pos);
        String val=definition.substring(pos + 1, definition.length());
        // A key equal to the decoded marker is read with HexUtil; any other key and value are
        // parsed as BigNumber hex.
        if(xkey.equals(hexMarker)) {
            this.first=HexUtil.fromHex(xkey);
            this.second=HexUtil.fromHex(val);
        }else {
            this.first=new BigNumber(xkey, 16).toByteArray();
            this.second=new BigNumber(val, 16).toByteArray();
        }//if
    }

    public HexPair(byte[] first, byte[] second) {
        this.second=second;
        this.first=first;
    }

    public final byte[] getSecond() {
        return this.second;
    }

    public final byte[] getFirst() {
        return this.first;
    }

    public final String toString(){
        // Always uses x as the delimiter, so the output parses back with the string constructor. A
        // first value that is the single byte 17 is written with HexUtil; other values go through
        // BigNumber in upper case.
        return this.first.length==1&&this.first[0]==17
                ?"x"+HexUtil.toHex(this.first)+"x"+HexUtil.toHex(this.second)
                :"x"+(new BigNumber(this.first)).toString(16).toUpperCase()+
                "x"+(new BigNumber(this.second)).toString(16).toUpperCase();
    }//toString


}//HexPair
