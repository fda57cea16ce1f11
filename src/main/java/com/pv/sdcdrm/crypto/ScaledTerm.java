/*
 * Pairs the inherited MutableBigNumber magnitude with an int value used as its sign, starting at
 * 1. Matching values add magnitudes in addTo; otherwise magnitudes are subtracted and value is
 * multiplied by subtractMagnitude's result. subtractFrom does the reverse, and accumulate treats y
 * as having value 1.
 */
package com.pv.sdcdrm.crypto;

final class ScaledTerm extends MutableBigNumber
{

    ScaledTerm()
    {
        value = 1;
    }

    ScaledTerm(int x)
    {
        super(1);
        value = 1;
    }

    final void addTo(ScaledTerm y)
    {
        if(value == y.value)
            addMagnitude(y);
        else
            value *= subtractMagnitude(y);
    }

    final void subtractFrom(ScaledTerm y)
    {
        if(value == y.value)
            value *= subtractMagnitude(y);
        else
            addMagnitude(y);
    }

    final void accumulate(MutableBigNumber y)
    {
        if(value == 1)
            addMagnitude(y);
        else
            value *= subtractMagnitude(y);
    }

    @Override
    public final String toString()
    {
        return (new BigNumber(this, value)).toString();
    }

    int value;
}
