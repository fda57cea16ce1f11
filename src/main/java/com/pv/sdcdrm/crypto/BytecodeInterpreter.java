/*
 * Runs a byte-coded program one opcode at a time against an operand stack, twenty registers,
 * caller-supplied string tables and device storage, mostly to build keys and decrypt data. run()
 * fetches the byte at pc and offers it to every execute* method in a fixed order; each returns
 * true only for its own opcodes. Handlers that take inline operands read them from the bytes after
 * pc and advance pc past them. Jumps store their target minus one, because run() increments pc
 * after every instruction. Opcode 37 ends the program, and the four bytes after it give the result
 * code; registers and the saved key are not reset between runs.
 */
package com.pv.sdcdrm.crypto;

import java.util.Hashtable;

/*
 * Interprets a small stack-based bytecode.
 */
public final class BytecodeInterpreter {

	private static final String LOG_TAG = StringCipher.decode("X8-4jkM");
	private static final String ERROR_LOG_TAG = StringCipher.decode("X8-omYKmM");
	private static final String keyErrorPrefix = StringCipher.decode("mj6X863jkM6qjHmk:6");

	static {
		// Decoded but not used
		StringCipher.decode("<<6X86oeE");
		StringCipher.decode("]6MQM3HbKmY6");
		StringCipher.decode("[");
		StringCipher.decode("666666666666666666 bB3h:");
		StringCipher.decode(">>>6X86 JwcJ,6MQM3:6");
	}
	
	public static int MODE_NONE = 0;
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	public static int FLAG_ZERO = 0;
	public static int FLAG_ONE = 1;
	public static int FLAG_TWO = 2;
	public static int FLAG_FOUR = 4;
	public static int FLAG_SIX = 6;
	public static int FLAG_SEVEN = 7;
	public static int FLAG_EIGHT = 8;
	public static int FLAG_NONE = 0;
	public static int FLAG_TWO_ALT = 2;
	public static int MODE_DEFAULT = 3;
	public static int MODE_HEADER = 5;
	public static int MODE_PROVISIONING_CERT = 9;
	public static int COUNTER_REGISTER = 1;

	private byte[] code;  // Program we're executing
	private int codeBase = 0;  // Base of our program
	private int pc;  // Program counter, index of the current instruction
	/**
	 * Set only by opcode 43 and never cleared by run(); opcode 32 decrypts with it and opcode 56
	 * tests whether it is set.
	 */
	private byte[] savedKey = null;  // Key set by the running code
	private OperandStack stack;  // Stack for this run
	/**
	 * Twenty slots addressed by an index popped from the stack; an index outside 0..19 raises
	 * ArrayIndexOutOfBoundsException rather than a CodedException.
	 */
	private Object[] registers = new Object[20];  // Registers
	private DrmUtils crypto = null;  // Handles encryption and decryption
	private SecureStorage deviceState = SecureStorage.getInstance();  // Access to internal values
	private CryptoOperations cryptoOps = null;  // RSA and digest operations
	
	/**
	 * Only gates the log opcode 51, and nothing in this class changes it.
	 */
	private boolean logEnabled = true;
	// Values supplied by the caller
	private Hashtable values = null;
	/**
	 * Second lookup table for opcodes 50, 67 and 68, set only through setAltValues(); while it is
	 * null, 50 pushes 0 and 67 and 68 throw code 926.
	 */
	private Hashtable altValues = null;

	/**
	 * values may be null, in which case opcodes 1 and 2 throw code 912 and opcode 33 pushes 0.
	 */
	public BytecodeInterpreter(Hashtable values) {
		this.values = values;
		this.crypto = new DrmUtils();
		this.cryptoOps = new CryptoOperations();
	}
	
	/**
	 * Treats the first length bytes as one big-endian bit string and rotates it left in place:
	 * whole bytes first, then the remaining 1 to 7 bits, with the bits leaving data[0] re-entering
	 * at the bottom of data[length-1]. Example with length 2 and bitsLen 1: {0x81, 0x01} becomes
	 * {0x02, 0x03}.
	 */
	public static void rotateBitsLeft(byte[] data, int length, int bitsLen) {

        if (length == 0 || bitsLen == 0) {
            return;
        }
        
        int i;
        byte lshift, rshift;

        // Each pass moves every byte down one place and wraps data[0] to the end; bitsLen is not
        // reduced modulo length*8, so a large count takes one pass per 8 bits.
        while (bitsLen >= 8) {
            byte tmp = data[0];

            for (i = 0; i < length - 1; i++) {
                data[i] = data[i + 1];
            }
            data[length - 1] = tmp;
            bitsLen -= 8;
        }

        if (bitsLen != 0) {
            // msbMask selects the top bitsLen bits of a byte, e.g. 0x80 for 1 bit or 0xE0 for 3,
            // and tmp keeps those bits of data[0] before the loop overwrites it.
            int msbMask = (0x00FF << (8 - bitsLen)) & 0x00FF;
            byte tmp = (byte) ((data[0] & msbMask) >> (8 - bitsLen));

            for (i = 0; i < length - 1; i++) {
                lshift = (byte) (data[i] << bitsLen);
                // The high bits of the next byte fill the low bits vacated by the shift; the
                // (byte) casts drop the bits shifted past bit 7.
                rshift = (byte) ((data[i + 1] & msbMask) >> (8 - bitsLen));
                data[i] = (byte) (lshift | rshift);
            }
            // The last byte takes the bits saved from the old first byte, closing the rotation.
            data[length - 1] = (byte) ((data[length - 1] << bitsLen) | tmp);
        }
    }
	
	// The instruction set is very small, mainly consisting of numeric
	// and string processing.  We also have a set of functions for working
	// with encryption and stored values.  Everything is processed on
	// the stack.
	private static final String PROP_DEVICE_ID = StringCipher.decode("Wk3.K1MK");
	private static final String logMessagePrefix = StringCipher.decode("0mhmj_m63j11Bmk6");
	private static final String PROP_UNUSED = StringCipher.decode("dK3MmWM.bPB3hKmY.WM3jmk");
	private static final String PROP_SIM_ID = StringCipher.decode("Wk3.K1WK");
	/**
	 * Handles the caller-table lookups, digest, decryption, saved-key and encrypt/decrypt opcodes,
	 * and returns false for any other opcode so run() can offer it elsewhere.
	 */
	private boolean executeStringOp(byte instruction) throws CodedException {
		
		String name = null;
		
		switch (instruction)
		{
			case 1:
			case 2:
			case 33:
				{
					String text;
					if (null == values) {
						
						// No values supplied, drop the name
						stack.pop();
						text = null;
					}
					else {
						// The name is popped as bytes and turned into a String with the platform
						// default charset; the table entry must be a String or the cast fails.
						name = new String(stack.popBytes());
						text = (String) values.get(name);
					}
					if (instruction == 33) {
						// Push 1 if specified text is present, 0 otherwise
						stack.pushLong((null == text) ? 0 : 1);
						break;
					}
					// Push the specified text as a byte array
					if (null == text) {
						// name is still null here when values was null, so the exception then
						// carries no name.
						throw new CodedException(912, name);
					}
					// Opcode 2 treats the stored text as hex; opcode 1 pushes its characters as
					// default-charset bytes.
					if (instruction == 2) {
						stack.pushBytes(HexUtil.fromHex(text));
					}
					else {
						stack.pushBytes(text.getBytes());
					}
				}
				break;
			// Opcodes 29 and 30 work as a pair: 29 feeds bytes into crypto and 30 pushes the
			// digest of what was fed.
			case 29:
				// Concatenate binary data to our signature appender
				this.crypto.append(stack.popBytes());
				break;
			case 30:
				// Compute the signature
				stack.pushBytes(this.crypto.digest());
				break;
			case 31:
				// Decrypt the next data using the caller's values
				{
					byte[] decrypted =
					DrmUtils.decryptWithSession(
						stack.popBytes(), this.values);
					// When the low eight bits of the stored timestamp are non-zero, the whole
					// plaintext is rotated left by one bit before it is pushed; otherwise it is
					// pushed as decrypted.
					long timestamp = this.deviceState.getTimestamp();
					if (0 != (timestamp & 0xff)) {
						rotateBitsLeft(decrypted, decrypted.length, 1);
					}
					stack.pushBytes(decrypted);
				}
				break;
			case 32:
				// Decrypt the next data using the saved key
				{
					// Needs a key saved earlier by opcode 43, which opcode 56 can test for; any
					// failure from the decryption surfaces as code 925 with the exception text.
					byte[] data = stack.popBytes();
					try {
						stack.pushBytes(DrmUtils.decryptWithKey(data, this.savedKey));
					}
					catch (Exception e) {
						throw new CodedException(925, e.toString());
					}
				}
				break;
			case 43:
				// Keep a key for later use
				this.savedKey = stack.popBytes();
				break;
			case 50:
			case 67:
			case 68:
				{
					String text = null;
					if (null == this.altValues) {
						
						// No alt values supplied, drop the name
						stack.pop();
					}
					else {
						// Unlike opcode 1, a missing entry here throws code 926 without the name.
						text = (String) this.altValues.get(new String(stack.popBytes()));
					}
					if (instruction == 50) {
						// Push 1 if specified alt text is present, 0 otherwise
						stack.pushLong((null == text) ? 0 : 1);
						break;
					}
					// Push the specified text as a byte array
					if (null == text) {
						throw new CodedException(926);
					}
					if (instruction == 68) {
						stack.pushBytes(HexUtil.fromHex(text));
					}
					else {
						stack.pushBytes(text.getBytes());
					}
				}
				break;
			case 52:
				// Decrypt using eight key parts
				{
					// The parts are popped top first into parts[7] down to parts[0], then the
					// data, so the program pushes the data and then parts 0 through 7.
					byte[][] parts = new byte[8][];
					for (int i = 7; i >= 0; i--) {
						parts[i] = stack.popBytes();
					}
					byte[] data = stack.popBytes();
					try {
						// Any exception from the decryption becomes code 915 with its text.
						byte[] result = DrmUtils.decryptWithParts(parts, data);
						stack.pushBytes(result);
					}
					catch (Exception e) {
						throw new CodedException(915, e.toString());
					}
				}
				break;
			case 56:
				// Push 1 if a key has been saved
				stack.pushLong((this.savedKey == null) ? 0 : 1);
				break;
			case 57:
				stack.pushBytes(DrmUtils.getPublicKey().getBytes());
				break;
			case 62:
				stack.pushLong(0);
				break;
			case 70:
				{
					// Opcodes 70 and 71 pop the input first and the key second, so the program
					// pushes the key before the input.
					byte[] input = stack.popBytes();
					byte[] key = stack.popBytes();
					stack.pushBytes(this.crypto.decrypt(input, key));
				}
				break;
			case 71:
				{
					byte[] input = stack.popBytes();
					byte[] key = stack.popBytes();
					stack.pushBytes(this.crypto.encrypt(input, key));
				}
				break;
			default:
				return (false);
		}
		
		return true;
	}
	
	/*
	 * Execute an instruction related to unsupported functions or miscellaneous functionality
	 * 
	 * @param	instruction	Instruction to execute
	 * @param 	mode	Value passed to run(), pushed by instruction 58
	 * @return	<b>true</b> if and only if this class handled the instruction 
	 * @throws	CodedException	Thrown if any of the instructions have invalid preconditions
	 */
	private boolean executeMiscOp(byte instruction, int mode) throws CodedException {

		switch (instruction)
		{
			case 39:
				// Leave lock call as a no op
				break;
			case 40:
				// Leave lock call as a no op
				break;
			case 41:
				// Push the current time
				stack.pushLong(currentTimeMillis());
				break;
			case 49: 
				// Get the specified property and push its value
				stack.pushBytes(resolveProperty(stack.popString()));
				break;
			case 51:
				// Log the string on the stack
				{
					String value = stack.popString();
					if (this.logEnabled) {
						DrmSession.logInfo(LOG_TAG, value);
					}
				}
				break;
			case 54:
				// Pop until peekIsString() holds, then jump to the popped address
				while (stack.size() > 0 && !stack.peekIsString()) {
					stack.pop();
				}
				pc = stack.popInt() - 1;
				break;
			case 55:
				// Push 1
				stack.pushLong(1);
				break;
			case 58:
				// Exposes the mode argument of run() to the program.
				stack.pushLong(mode);
				break;
			case 59:
				// Push 1 if specified property is not empty
				stack.pushLong(resolveProperty(stack.popString()).length > 0 ? 1 : 0);
				break;
			case 65:
				// Push a fixed value
				stack.pushLong(269);
				break;
			case 69:
				// Unsupported
				throw new CodedException(924);
			case 72:
				// Unsupported
				throw new CodedException(924);
			default:
				return (false);
		}

		return (true);
	}
	
	private static OperandStack newOperandStack()
	{
		return new OperandStack();
	}

	/**
	 * Rotates right by doing the complementary left rotation; counts above length*8 are reduced
	 * first so bitsLen ends in 1..length*8. Example with length 2 and bitsLen 3: rotateBitsLeft
	 * gets 13, does one whole-byte pass and then 5 bits; a count of exactly 16 becomes a left
	 * rotation of 0 and leaves the data unchanged.
	 */
	public static void rotateBitsRight(byte[] data, int length, int bitsLen) {
		if (length != 0 && bitsLen != 0) {
			while (bitsLen > length * 8) {
				bitsLen -= length * 8;
			}
			// A right rotation is a left rotation by the rest of the bits
			rotateBitsLeft(data, length, length * 8 - bitsLen);
		}
	}
	
	// Handle numeric operations and shifts.  Numbers are 64-bit integers.
	// For subtraction, division and modulo the value popped first is the right-hand operand.
	private boolean executeArithmetic(byte instruction) throws CodedException {

		// Handle byte values to get them out of the way
		switch (instruction)
		{
			// Opcodes 9 to 12 take a signed count from the byte after the opcode and bump pc past
			// it; a negative count reverses the direction and zero leaves the value as it was, so
			// opcode 9 with count -3 rotates right by 3.
			case 9:
				{
					byte count = this.code[this.pc + 1];
	
					// Binary rotate
					byte[] data = stack.popBytes();
					if (count > 0) {
						rotateBitsLeft(data, data.length, count);
					}
					else if (count < 0) {
						rotateBitsRight(data, data.length, -count);
					}
					stack.pushBytes(data);
				}
				this.pc++;
				break;
			case 10:
				{
					byte count = this.code[this.pc + 1];
	
					// Binary rotate
					byte[] data = stack.popBytes();
					if (count > 0) {
						rotateBitsRight(data, data.length, count);
					}
					else if (count < 0) {
						rotateBitsLeft(data, data.length, -count);
					}
					stack.pushBytes(data);
				}
				this.pc++;
				break;
			case 11:
				{
					byte count = this.code[this.pc + 1];

					// Binary shift
					long result = stack.popLong();
					if (count > 0) {
						// Both directions fill with zeros because >>> is used rather than >>, and
						// Java uses only the low six bits of the count when shifting a long.
						result = result << count;
					}
					else if (count < 0) {
						result = result >>> -count;
					}
					stack.pushLong(result);
				}
				this.pc++;
				break;
			case 12:
				{
					byte count = this.code[this.pc + 1];

					// Binary shift
					long result = stack.popLong();
					if (count > 0) {
						result = result >>> count;
					}
					else if (count < 0) {
						result = result << -count;
					}
					stack.pushLong(result);
				}
				this.pc++;
				break;
			case 5:
				{
					long arg1 = stack.popLong();
					long arg2 = stack.popLong();
					stack.pushLong(arg1 + arg2);
				}
				break;
			case 6:
				{
					long arg1 = stack.popLong();
					long arg2 = stack.popLong();
					// The value popped first is the right operand: pushing 10 then 3 gives 7 here,
					// 3 for opcode 8 and 1 for opcode 66.
					stack.pushLong(arg2 - arg1);
				}
				break;
			case 7:
				{
					long arg1 = stack.popLong();
					long arg2 = stack.popLong();
					stack.pushLong(arg1 * arg2);
				}
				break;
			case 8:
				{
					long arg1 = stack.popLong();
					long arg2 = stack.popLong();
					// A zero divisor raises ArithmeticException, not a CodedException.
					stack.pushLong(arg2 / arg1);
				}
				break;
			case 66:
				{
					long arg1 = stack.popLong();
					long arg2 = stack.popLong();
					stack.pushLong(arg2 % arg1);
				}
				break;
				
			default:
				return false;
		}

		return true;
	}
	
	// Move data to and from our temporary registers
	private boolean executeRegisterOp(byte instruction) throws CodedException {

		switch (instruction)
		{
			case 0:
				// Push the 4 byte value that follows the instruction
				stack.pushLong(readInt32());
				this.pc += 4;
				break;
			case 19:
				{
					// The index is popped before the value, so a store is: push value, push index,
					// opcode 19.
					int registerNumber = (int) stack.popLong();
					this.registers[registerNumber] = stack.pop();
				}
				break;

			case 21:
				{
					int registerNumber = (int) stack.popLong();
					stack.push(this.registers[registerNumber]);
				}
				break;
			case 36:
				{
					int registerNumber = (int) stack.popLong();
					this.registers[registerNumber] = null;
				}
				break;
			case 35:
				{
					// Swaps the top two entries of any kind.
					Object arg1 = stack.pop();
					Object arg2 = stack.pop();
					stack.push(arg1);
					stack.push(arg2);
				}
				break;
			case 16:
				// If it's a number, push it twice
				if (stack.peekIsLong()) {
					long arg = stack.popLong();
					stack.pushLong(arg);
					stack.pushLong(arg);
				}
				else {
					// Copy it and push both
					byte[] arg = stack.popBytes();
					stack.pushBytes(arg);
					// Byte arrays are duplicated as a copy because the rotate opcodes change
					// popped arrays in place, and two entries sharing one array would see each
					// other's changes.
					stack.pushBytes(copyBytes(arg));
				}
					
				break;

			case 17:
				// Pop the top item from the stack
				if (stack.size() > 0) {
					if (stack.peekIsLong() || stack.peekIsBytes()) {
						stack.pop();
					}
				}
				break;
			case 4:
			case 80:
				{
					// Get the relative offset
					int relativeOffset = readInt16();
					int blockOffset = 0;
					
					if (instruction == 4) {
						
						// Program block access
						blockOffset = relativeOffset + this.codeBase;
					}
					else {
						
						// Relative block access
						blockOffset = relativeOffset + (this.pc - 2);
					}
					
					// Set up our read to return binary data
					stack.pushBytes(readBytesAt(blockOffset));
					
					// Skip entry we just read
					this.pc += 2;
				}
				break;
			case 44:
				{
					int registerNumber = (int) stack.popLong();
					long result = (this.registers[registerNumber] != null) ? 1 : 0;
					stack.pushLong(result);
				}
				break;
			default:
				return (false);
		}
		return true;
	}
	
	// Do string assembly and value conversions.
	private boolean executeStringBuild(byte instruction) throws CodedException {
		
		switch (instruction)
		{
			case 3:
				{
					// Pops start, then the pattern, then the text, and pushes the index of the
					// pattern at or after start, or -1 if it is absent.
					int start = (int) stack.popLong();
					String str2 = stack.popString();
					String str1 = stack.popString();
					int offset = str1.indexOf(str2, start);
					stack.pushLong(offset);
				}
				break;

			case 18:
				// Join the first two strings and push the result
				{
					// The entry popped first goes last, so pushing "ab" then "cd" gives "abcd".
					byte[] str1 = stack.popBytes();
					byte[] str2 = stack.popBytes();
					byte[] newString = new byte[str1.length + str2.length];
					System.arraycopy(str2, 0, newString, 0, str2.length);
					System.arraycopy(str1, 0, newString, str2.length, str1.length);
					stack.pushBytes(newString);
				}
				break;
				
			case 42:
				// Parse the string as a number
				try {
					// A non-numeric string, or one outside the long range, becomes code 405.
					stack.pushLong(Long.parseLong(stack.popString()));
				}
				catch (Exception e) {
					throw new CodedException(405, e.toString());
				}
				break;
			case 64:
				stack.pushLong(0);
				break;

			case 38:
				stack.pushBytes(HexUtil.fromHex(stack.popString()));
				break;

			case 61:
				{
					// Pops the exclusive end, the start, then the source; a five-byte source with
					// start 1 and end 3 yields bytes 1 and 2. An end below start gives a negative
					// array size, and out-of-range offsets an index exception, neither a
					// CodedException.
					int toOffset = (int) stack.popLong();
					int fromOffset = (int) stack.popLong();
					byte[] source = stack.popBytes();
					byte[] dest = new byte[toOffset - fromOffset]; 

					for (int i=0; i<dest.length; i++) {
						dest[i] = source[i + fromOffset];
					}
					stack.pushBytes(dest);
				}
				break;
			default:
				return (false);
		}
		
		return true;
	}
	
	/**
	 * Copies an array of bytes.
	 * 
	 * @param src Source to copy.
	 * @return Result.
	 */
	private static byte[] copyBytes(byte[] src) {
		byte[] returnVal = new byte[src.length];
		System.arraycopy(src, 0, returnVal, 0, src.length);
		return (returnVal);
	}
	
	/**
	 * XORs the contents of two arrays of bytes.  Extends out as long
	 * as the longer array.
	 * 
	 * @param buffer1 First buffer.
	 * @param buffer2 Second buffer.
	 * @return The result of the exclusive-or.
	 */
	private static byte[] xorBytes(byte[] buffer1, byte[] buffer2) {
		byte[] returnVal = new byte[Math.max(buffer1.length, buffer2.length)];

		for (int i=0; i<returnVal.length; i++) {
			// The shorter buffer acts as if padded with zero bytes, so {0x0F} with {0xF0, 0x01}
			// gives {0xFF, 0x01}.
			byte b1 = (i < buffer1.length) ? buffer1[i] : 0;
			byte b2 = (i < buffer2.length) ? buffer2[i] : 0;

			returnVal[i] = (byte) (b1 ^ b2);
		}

		return returnVal;
	}
	
	/*
	 * Execute bitwise, jump and conversion instructions.
	 */
	private boolean executeBitwise(byte instruction) throws CodedException {
				
		switch (instruction)
		{
			case 13:
			case 14:
			case 15:
				// The kind of the top entry chooses the path and both operands are then popped as
				// that kind; the byte paths pad the shorter array with zeros as xorBytes does.
				if (stack.peekIsLong()) {
					// Binary instructions
					long arg1 = stack.popLong();
					long arg2 = stack.popLong();
					
					if (instruction == 13) {
						stack.pushLong(arg1 | arg2);
					}
					else if (instruction == 14) {
						stack.pushLong(arg1 & arg2);
					}
					else {
						stack.pushLong(arg1 ^ arg2);
					}
				}
				else {
					byte[] data1 = stack.popBytes();
					byte[] data2 = stack.popBytes();
					
					if (instruction == 15) {
						
						// Do an exclusive-or
						stack.pushBytes(xorBytes(data1, data2));
					}
					else {
						
						// Or or and
						byte[] returnVal = new byte[Math.max(data1.length, data2.length)];
						for (int i=0; i<returnVal.length; i++) {
	
							byte arg1 = (i < data1.length) ? data1[i] : 0;
							byte arg2 = (i < data2.length) ? data2[i] : 0;
							
							if (instruction == 13) {
								returnVal[i] = (byte) (arg1 | arg2);
							}
							else {
								returnVal[i] = (byte) (arg1 & arg2);
							}
						}
						stack.pushBytes(returnVal);
					}
				}
				break;

			case 20:
				// Unconditional jump
				this.pc = readInt32() - 1;
				break;
			case 34:
				// Pop arg1, compute string version of it, and push it back on the stack.
				stack.pushBytes((new Long(stack.popLong())).toString().getBytes());
				break;
			case 53:
				{
					// Make a jump, push a return location
					int returnAddress = pc + 5;
					stack.pushInt(returnAddress);
					this.pc = readInt32() - 1;
				}
				break;
			case 60:
				{
					byte[] data = stack.popBytes();
					stack.pushLong(data.length);
				}
				break;
			default:
				return (false);
		}
		return true;
	}
	
	// Compare values, or jump based on a comparison result on the stack
	private boolean executeBranch(byte instruction) throws CodedException {

		switch (instruction)
		{
			// For longs pushed as a then b, 1 means a<b, 2 means a>b and 0 means equal; byte
			// arrays only give 0 for identical content or 1 otherwise, and the jump opcodes below
			// read this code.
			case 22:
				if (stack.peekIsLong()) {
					long arg1 = stack.popLong();
					long arg2 = stack.popLong();
					long returnVal = 0;
					if (arg2 < arg1) {
						returnVal = 1;
					}
					else if (arg2 > arg1) {
						returnVal = 2;
					}
					stack.pushLong(returnVal);
				}
				else {
					byte[] data1 = stack.popBytes();
					byte[] data2 = stack.popBytes();
					boolean bInvalid = (data1.length != data2.length);

					if (!bInvalid) {
						for (int i=0; i<data1.length; i++) {
							if (data1[i] != data2[i]) {
								bInvalid = true;
								break;
							}
						}
					}
					stack.pushLong(bInvalid ? 1 : 0);
				}
				break;

			// Opcodes 23 to 28 pop a comparison code and jump to the absolute 32-bit operand: 23
			// on 0 or 1, 24 on 1, 25 on 2, 26 on 0 or 2, 27 on 0, 28 on 1 or 2. When the jump is
			// not taken, pc skips the operand; a code outside 0..2 throws 918 to 923 by opcode.
			case 23:
				{
					long arg = stack.popLong();
		
					if (arg == 0 || arg == 1) {
						this.pc = readInt32() - 1;
					}
					else if (arg == 2) {
						this.pc += 4;
					}
					else {
						throw new CodedException(918);
					}
				}
				break;
			case 24:
				{
					long arg = stack.popLong();
		
					if (arg == 1) {
						this.pc = readInt32() - 1;
					}
					else if (arg == 0 || arg == 2) {
						this.pc += 4;
					}
					else {
						throw new CodedException(919);
					}
				}
				break;
			case 25:
				{
					long arg = stack.popLong();
		
					if (arg == 2) {
						this.pc = readInt32() - 1;
					}
					else if (arg == 0 || arg == 1) {
						this.pc += 4;
					}
					else {
						throw new CodedException(920);
					}
				}
				break;
			case 26:
				{
					long arg = stack.popLong();
		
					if (arg == 0 || arg == 2) {
						this.pc = readInt32() - 1;
					}
					else if (arg == 1) {
						this.pc += 4;
					}
					else {
						throw new CodedException(921);
					}
				}
				break;
			case 27:
				{
					long arg = stack.popLong();
		
					if (arg == 0) {
						this.pc = readInt32() - 1;
					}
					else if (arg == 1 || arg == 2) {
						this.pc += 4;
					}
					else {
						throw new CodedException(922);
					}
				}
				break;
			case 28:
				{
					long arg = stack.popLong();
		
					if (arg == 1 || arg == 2) {
						this.pc = readInt32() - 1;
					}
					else if (arg == 0) {
						this.pc += 4;
					}
					else {
						throw new CodedException(923);
					}
				}
				break;
			case 63:
				// Push 0
				stack.pushLong(0);
				break;
			default:
				return (false);
		}

		return (true);
	}
	
	/*
	 * Executes call, return, and related functions
	 * 
	 * @param 	instruction	Instruction to execute
	 * @return	<b>true</b> if instruction executed
	 * @throws	CodedException	Thrown if an error occurs during the execution
	 */
	private boolean executeCallOp(byte instruction) throws CodedException {
		
		switch (instruction)
		{
			// The program pushes the base and then the code bytes; the current code, codeBase and
			// pc are pushed as a frame, and pc -1 plus the increment starts the new block at index
			// 0.
			case 82:
			{
				// Get the source code for the called method
				byte[] programCode = stack.popBytes();
				int programBase = (int) stack.popLong();
				
				// Save the current conditions
				stack.push(this.code);
				stack.pushLong(this.codeBase);
				stack.pushLong(this.pc);
				
				// Switch to the new block
				this.code = programCode;
				this.codeBase = programBase;
				this.pc = -1;
				break;
			}
			case 83:
			{
				// Restore the saved conditions
				this.pc = (int) stack.popLong();
				this.codeBase = (int) stack.popLong();
				this.code = (byte[]) stack.pop();
				break;
			}
			case 79:
			{
				// Get the relative offset
				int relativeOffset = readInt16();

				// Update the pc directly
				this.pc += relativeOffset - 1;
				break;
			}
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Two names map to the device and SIM identifiers; any other name is read as a Java system
	 * property, and a missing one gives an empty array.
	 */
	private byte[] resolveProperty(String name) {
		byte[] returnVal = null;
		if (name.equalsIgnoreCase(PROP_DEVICE_ID)) {
			returnVal = DrmUtils.getDeviceId();
		}
		else if (name.equalsIgnoreCase(PROP_SIM_ID)) { 
			returnVal = DrmUtils.getSimId();
		}
		else {
			String s = System.getProperty(name);
			if (s == null) {
				s = "";
			}
			returnVal = s.getBytes();
		}
		return returnVal;
	}
	
	/*
	 * Read a 4 byte integer from the code
	 * 
	 * @return	The integer found
	 */
	private int readInt32() {
		
		// Reads the big-endian word in the four bytes after pc without moving pc, so callers
		// advance pc themselves; a leading byte of 0x80 or more gives a negative int.
		return ((this.code[this.pc + 1] & 0x00FF) << 24) +
			((this.code[this.pc + 2] & 0x00FF) << 16) +
			((this.code[this.pc + 3] & 0x00FF) << 8) +
			(this.code[this.pc + 4] & 0x00FF);
	}
	
	/*
	 * Reads a 2 byte integer from the code
	 * 
	 * @return	The integer found
	 */
	private int readInt16() {
		int returnVal;
		returnVal = ((this.code[this.pc + 1] & 0x00FF) << 8) + (this.code[this.pc + 2] & 0x00FF);
		// Sign-extends bit 15, so bytes FF FE give -2 and relative offsets can point backwards.
		if ((returnVal & 0x8000) != 0) {
			returnVal |= 0xFFFF0000;
		}
		return returnVal;
	}
	
	/*
	 * Reads a sequence of bytes at the given position
	 * 
	 * @param	start	Starting point to read from
	 */
	private byte[] readBytesAt(int start) throws CodedException {
		
		byte returnVal[] = null;
		try {
			
			// Extract length
			int length = ((this.code[start] & 0x00FF) << 8) + (this.code[start + 1] & 0x00FF);
			returnVal = new byte[length];
			System.arraycopy(this.code, start + 2, returnVal, 0, returnVal.length);
		}
		catch (Exception e) {
			throw new CodedException(908);
		}
		
		return returnVal;
	}
	
	private final static String keyPrefix = StringCipher.decode("8y8");
	private final static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	/* Derives a 16 byte key from the given values */
	public final static byte[] deriveKey(Hashtable values) {
		
		byte returnVal[] = null;
		// The key type chooses the recipe, and any other type throws IllegalArgumentException
		// naming it.
		String keyType = (String) values.get(SdcContainerKeys.contentKey);

		if (SdcContainerKeys.macKey.equals(keyType)) {
			String serverDate = (String) values.get("server.date");
			// The date string is doubled and cut to 16 characters, so it must be at least 8
			// characters long; a 10-character value contributes all ten characters and then its
			// first six.
			returnVal = (serverDate + serverDate).substring(0, 16).getBytes();
		}
		else if (SdcContainerKeys.metadataKey.equals(keyType)) {
			String trackId = (String) values.get("track.id");
			String serverDate = (String) values.get("server.date");
			// SHA-256 runs over keyPrefix, the track id and the date joined as text, and only the
			// first 16 of the 32 digest bytes are kept.
			String str = keyPrefix + trackId + serverDate;
			
			Sha256 digest = new Sha256();
			byte[] b = str.getBytes();
			digest.update(b, 0, b.length);
			returnVal = new byte[32];
			digest.doFinal(returnVal, 0);
			byte[] kek = new byte[16];
			System.arraycopy(returnVal, 0, kek, 0, kek.length);
			returnVal = kek;
		}
		else {
			throw new IllegalArgumentException(keyErrorPrefix + keyType);
		}
		
		return returnVal;
	}
	
	/**
	 * Returns the interpreter's own array, not a copy; it is null until a program runs opcode 43.
	 */
	public final byte[] getSavedKey() {
		return (this.savedKey);
	}
	
	/**
	 * Reads a register after run(); index must be 0..19.
	 */
	public final Object getRegister(int index) {
		return registers[index];
	}
	
	/**
	 * Must be called before run() for opcodes 50, 67 and 68 to find any entries.
	 */
	public final void setAltValues(Hashtable altValues) {
		this.altValues = altValues;
	}
	
	/*
	 * Execute the given code until the end instruction.
	 * 
	 * @param code		Code to execute
	 * @throws CodedException Thrown if exception occurs
	 */
	public final void run(byte[] code, int codeBase, int mode) throws CodedException {
		
		this.code = code;
		this.codeBase = codeBase;
		// A fresh stack each run, so nothing pushed by an earlier run remains.
		this.stack = newOperandStack();
		this.pc = 0;
		
		while (true) {
			
			// Get the next instruction
			byte instruction = this.code[this.pc];
		
			// Process it
			boolean handled = false;

			// Every executor sees the opcode even after one has handled it, which works only while
			// their opcode sets stay disjoint; the opcode was read once above, so a handler that
			// changes pc does not make a later executor act on the new position.
			handled = executeStringOp(instruction) || handled;
			handled = executeBranch(instruction) || handled;
			handled = executeVariableOp(instruction) || handled;
			handled = executeArithmetic(instruction) || handled;
			handled = executeRegisterOp(instruction) || handled;
			handled = executeStringBuild(instruction) || handled;
			handled = executeMiscOp(instruction, mode) || handled;
			handled = executeBitwise(instruction) || handled;
			handled = executeCallOp(instruction) || handled;
			handled = executeCryptoOp(instruction) || handled;
			
			if (!handled) {
				// 37 belongs to no executor and ends the loop with pc still on it.
				if (instruction == 37) {
					break;
				}
				else {
					// Trouble
					DrmSession.logError(ERROR_LOG_TAG, logMessagePrefix +instruction);
					// Any other unhandled opcode is logged with its value and fails with code 924.
					throw new CodedException(924);
				}
			}
			this.pc++;
		}
		
		// Break out for a final result codes
		int resultCode = readInt32();
		
		// Zero in the four bytes after the 37 ends normally; any other value is thrown as that
		// code.
		if (resultCode != 0) {
			throw new CodedException(resultCode);
		}
	}

	// RSA keys, RSA encryption and decryption, digests and the stored key material
	private boolean executeCryptoOp(byte instruction) throws CodedException {
		switch (instruction) {
			// Opcodes 84 to 88 pass the whole stack, so CryptoOperations reads and changes it
			// directly.
			case 84:
			{
				this.cryptoOps.generateRsaKeys(this.stack);
				break;
			}
			case 85:
			{
				this.cryptoOps.rsaEncrypt(this.stack);
				break;
			}
			case 86:
			{
				this.cryptoOps.rsaDecrypt(this.stack);
				break;
			}
			case 87:
			{
				this.cryptoOps.md5Digest(this.stack);
				break;
			}
			case 88:
			{
				this.cryptoOps.sha256Digest(this.stack);
				break;
			}
			case 89:
			{
				// If reading the key material throws, the trace is printed, nothing is pushed and
				// the program keeps running.
				try {
					this.stack.pushBytes(this.deviceState.getKeyMaterial());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			}
			default: {
				return (false);
			}
		}
		
		return (true);
	}

	// Load, store and remove values in secure storage
	private boolean executeVariableOp(byte instruction) throws CodedException {

		switch (instruction)
		{
			case 45:
			{
				String name = stack.popString();
				stack.pushBytes(this.deviceState.loadBytes(name));
				break;
			}
			case 46:
			{
				// The name is popped before the data, so a store is: push data, push name, opcode
				// 46.
				String name = stack.popString();
				byte[] data = stack.popBytes();
				this.deviceState.store(name, data);
				break;
			}
			case 47:
			{
				String name = stack.popString();
				this.deviceState.remove(name);
				break;
			}
			case 48:
			{
				String name = stack.popString();
				// Pushes 1 if the name exists in storage and 0 otherwise; opcode 45 reads the
				// value and 47 deletes it.
				stack.pushLong(this.deviceState.contains(name) ? 1 : 0);
				break;
			}
			default:
				return false;
		}
		
		return true;
	}
}
