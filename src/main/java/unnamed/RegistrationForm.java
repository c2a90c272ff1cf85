/*
 * Runs the shareware registration screen: it keeps the registration fields and a use count in a
 * stored record, and checks a key on the phone by running a downloaded script on a small stack
 * machine. The constructor loads the record, adds one use, saves it at once, then works out flags,
 * which is zero only when the record is complete and the stored key matches the computed one. Menu
 * commands set a state and start a worker thread that posts to the web service. A registration
 * reply may replace the program and seed. onNavigate saves the record once a registration or
 * unregistration has finished.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Serves as both the form's command listener and the Runnable for its worker thread; the static
 * worker field marks the current thread, and each network method stops once another thread
 * replaces it or aborted is set.
 */
public final class RegistrationForm extends ItemList implements CommandListener, Runnable {
	/**
	 * Index 0 is also the fallback text when an exception has no message; index 1 is a prefix for
	 * a non-200 status code; index 4 is thrown when a fetched program and seed do not reproduce
	 * the entered key.
	 */
	public static final String[] errorMessages = { "Cannot connect to web service!", "HTTP response code: ",
			"Failed to read expected ammount of data!", "Not a HTTP URL",
			"Unable to re-compute key with fetched data.\nPlease contact support@vendor.example." };
	/**
	 * Index 0 takes update checks; index 1 takes both registration and unregistration posts.
	 */
	public static final String[] serviceUrls = { "http://www.vendor.example/updates.php",
			"http://www.vendor.example/doreg.php" };

	// the IMEI is read from the first of these vendor specific system properties that is set
	public static final String[] imeiProperties = { "phone.IMEI", "phone.imei", "com.nokia.IMEI", "com.nokia.imei",
			"com.sonyericsson.IMEI", "com.sonyericsson.imei", "IMEI", "imei", "com.motorola.IMEI",
			"com.motorola.imei", "com.samsung.IMEI", "com.samsung.imei", "com.siemens.IMEI", "com.siemens.imei",
			"com.nokia.mid.imei", "com.nokia.mid.IMEI", "com.lg.imei", "com.lg.IMEI" };

	/**
	 * updateUsageText joins entries 1 to 4 around the limit and the count, so their order and
	 * spacing matter.
	 */
	public static final String[] sharewareMessages = { "This is an unregisered Shareware product",
			"The unregistered version of this product is limited to ", " uses and is subject to other limitations.\nYou have used this product ",
			" time", "\n\nYou may no longer use this product unregistered." };

	/**
	 * Read by position throughout the form, so entries must not be reordered: 5 and 8 build the
	 * status line, 6 and 7 label the inputs, and 9 to 18 serve as progress and dialog texts.
	 */
	private static final char[][] labels = { "Registration".toCharArray(),
			"Registration requires a network connection to vendor.example for verification.\nYou may test the ability to connect at any time using the 'Updates' menu item, which will also inform you of any updates.\nNormaly your telephone service provider will charge for data transfer.\nRegistration keys are sold through the vendor.example website and are subject to the terms and conditions provided there.\nUse 'OK' to return to the main program from the Registration page."
					.toCharArray(),
			"\nTo Register; enter email address and registration key below then select the 'Register' menu option.\n\n".toCharArray(),
			"In order to use your registration information for this application on another phone, you must first unregister it.\nThis will require a network connection to vendor.example.\nThere is no requirement to unregister this software if you are intending to re-install it to this phone.\nUse 'OK' to return to the main program from the Registration page."
					.toCharArray(),
			"\nTo de-link this software from the current phone and unregister this copy, please use the 'unregister' menu option.\n\n".toCharArray(),
			"This product is ".toCharArray(), "Email Address".toCharArray(), "Registration Code".toCharArray(),
			"registered".toCharArray(),
			"Checking for updates.".toCharArray(),
			new char[] { 'C', 'o', 'n', 'n', 'e', 't', 'i', 'o', 'n', ' ', 'e', 'r', 'r', 'o', 'r' },
			"Checking Response".toCharArray(), "Connecting".toCharArray(), "Connection Complete".toCharArray(),
			" Bytes Sent".toCharArray(),
			" Bytes Read".toCharArray(), "Registration Help".toCharArray(), "Registration Verification".toCharArray(),
			"Unregistering".toCharArray() };

	/**
	 * Always ends in a period; rebuilt by buildStatusMessage whenever flags may have changed.
	 */
	private char[] statusMessage;
	/**
	 * Null while registered; otherwise it holds the usage paragraph from updateUsageText.
	 */
	public char[] usageText;

	public RegistrationForm() {
		// The script stack holds stackSize + 1 ints, so a script can keep at most seven values at
		// once.
		stack = new int[stackSize + 1];
		// With no stored record this counts as a first run: one use and a record id of -1, which
		// saveState2 passes to saveRecord and then replaces with the id that call returns.
		recordData = NAM_Midlet.loadRecord(null, 1, -1, (byte) 'm');
		if (recordData != null)
			recordId = midlet.getLastRecordId();
		else {
			useCount = 1;
			recordId = -1;
		}
		// loadState adds one to the stored count and saveState2 writes it back straight away, so
		// every construction counts as a use even if the app is closed at once.
		loadState();
		saveState2();

		// A nonzero result from comparing the stored device id with the one derived from this
		// phone is OR'd into flags, and on its own it is enough to show the copy as unregistered.
		flags |= MainCanvas.compareStrings(deviceId, deviceIdentifier(), overflow);
		// Runs after the stored fields and flags are final, because it ORs in the key comparison
		// too.
		buildStatusMessage();

		titleItem = new TextItem(labels[0], true);
		addItem(titleItem);

		statusItem = new TextItem(statusMessage, NAM_Midlet.DEF_PEN1);
		statusItem.setAlignment((byte) 0);
		addItem(statusItem);

		infoItem = new TextItem(null, NAM_Midlet.DEF_PEN);
		infoItem.setAlignment((byte) 0);
		addItem(infoItem);

		emailLabel = new TextItem(labels[6], NAM_Midlet.DEF_PEN1);
		addItem(emailLabel);
		// The email input is capped at 64 chars and the key at 8, both inside the 1 to 127 range
		// that the stored length byte keeps.
		emailField = new TextInputItem(email, (short) 64, 1);
		addItem(emailField);

		codeLabel = new TextItem(labels[7], NAM_Midlet.DEF_PEN1);
		addItem(codeLabel);
		keyField = new TextInputItem(regKey, (short) 8, 2);
		addItem(keyField);

		updateItems();
	}

	/**
	 * Example with maxuses 10: a useCount of 3 gives "...limited to 10 uses ... You have used this
	 * product 3 times."; a useCount of 1 gives "1 time." with no s.
	 */
	private final void updateUsageText() {
		StringBuffer sb = new StringBuffer(100);
		sb.append(sharewareMessages[1]);
		sb.append(midlet.maxuses);
		sb.append(sharewareMessages[2]);
		// The number shown never goes above the limit, so a useCount of 11 against 10 still reads
		// "10 times".
		sb.append(useCount >= midlet.maxuses ? midlet.maxuses : useCount);
		sb.append(sharewareMessages[3]);
		if (useCount > 1)
			sb.append('s');
		sb.append('.');
		// The test is strictly greater, so with a limit of 10 the tenth use gets no warning and
		// the eleventh adds the final sentence; commandAction uses the same test to exit.
		if (useCount > midlet.maxuses)
			sb.append(sharewareMessages[4]);
		usageText = new char[sb.length()];
		sb.getChars(0, sb.length(), usageText, 0);
	}

	private final void updateItems() {
		// Zero flags means registered, so the inputs are disabled and the text explains how to
		// unregister.
		if (flags == 0) {
			infoItem.setText(labels[3]);
			emailLabel.setEnabled(false);
			codeLabel.setEnabled(false);
			emailField.setEnabled(false);
			keyField.setEnabled(false);
			usageText = null;
		} else {
			infoItem.setText(labels[2]);
			emailLabel.setEnabled(true);
			codeLabel.setEnabled(true);
			emailField.setEnabled(true);
			keyField.setEnabled(true);
			updateUsageText();
		}
		infoItem.setEnabled(true);
		MainCanvas.historyDepth = statusMessage.length;
	}

	/**
	 * Record layout: the tag byte 'm', then email, key, program, device id and seed, each as a
	 * length byte followed by that many 2-byte chars, then the use count as an int.
	 */
	private final void saveState2() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int i;
			dos.writeByte('m');
			// The length goes into one signed byte, so only strings of 1 to 127 chars survive a
			// reload; loadState reads a zero or negative length as a missing field.
			byte b = email != null ? (byte) (email.length & 0xff) : 0;
			dos.writeByte(b);
			for (i = 0; i < b; i++)
				dos.writeChar(email[i]);
			b = regKey != null ? (byte) (regKey.length & 0xff) : 0;
			dos.writeByte(b);
			for (i = 0; i < b; i++)
				dos.writeChar(regKey[i]);
			b = program != null ? (byte) (program.length & 0xff) : 0;
			dos.writeByte(b);
			for (i = 0; i < b; i++)
				dos.writeChar(program[i]);
			b = deviceId != null ? (byte) (deviceId.length & 0xff) : 0;
			dos.writeByte(b);
			for (i = 0; i < b; i++)
				dos.writeChar(deviceId[i]);
			b = seed != null ? (byte) (seed.length & 0xff) : 0;
			dos.writeByte(b);
			for (i = 0; i < b; i++)
				dos.writeChar(seed[i]);
			dos.writeInt(useCount);
			recordData = baos.toByteArray();
			dos.close();
		} catch (IOException ioe) {
			return;
		}
		// The returned id is kept so that the next save reuses the same record.
		recordId = NAM_Midlet.saveRecord(null, recordId, recordData);
	}

	/**
	 * Each field that is missing or empty sets its own bit (2, 4, 8, 16 or 32) in flags, which
	 * marks the copy unregistered.
	 */
	private final void loadState() {
		if (recordData == null)
			return;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
			DataInputStream dis = new DataInputStream(bais);
			int i;
			// Skips the tag byte without checking it.
			dis.readByte();

			byte b;
			if ((b = dis.readByte()) > 0) {
				email = new char[b];
				for (i = 0; i < b; i++)
					email[i] = dis.readChar();
			} else {
				email = null;
				flags |= 2;
			}
			if ((b = dis.readByte()) > 0) {
				regKey = new char[b];
				for (i = 0; i < b; i++)
					regKey[i] = dis.readChar();
			} else {
				regKey = null;
				flags |= 4;
			}
			if ((b = dis.readByte()) > 0) {
				program = new char[b];
				for (i = 0; i < b; i++)
					program[i] = dis.readChar();
			} else {
				program = null;
				flags |= 8;
			}
			if ((b = dis.readByte()) > 0) {
				deviceId = new char[b];
				for (i = 0; i < b; i++)
					deviceId[i] = dis.readChar();
			} else {
				flags |= 16;
				deviceId = null;
			}
			if ((b = dis.readByte()) > 0) {
				seed = new char[b];
				for (i = 0; i < b; i++)
					seed[i] = dis.readChar();
			} else {
				flags |= 32;
				seed = null;
			}
			// Adds the current run to the stored count.
			useCount = dis.readInt() + 1;
		} catch (IOException ioe) {
			return;
		}
	}

	/**
	 * Returns the length of the word at startPos by searching for the next space from startPos +
	 * 1, or -1 when text is null or startPos is past the end. Example: for "12 ab", position 0
	 * gives 2 and position 3 gives 2, because the word runs to the end.
	 */
	private static int wordLength(int startPos, char[] text) {
		if (text == null)
			return -1;
		if (startPos >= text.length)
			return -1;
		for (int i = startPos + 1; i != text.length; i++)
			if (text[i] == ' ')
				return i - startPos;
		return text.length - startPos;
	}

	/**
	 * Index of the current word in program; each step moves it past the word and the single space
	 * after it.
	 */
	private int pc;
	private int stackTop;
	private char[] program;
	private char[] email;
	private char[] regKey;
	private char[] seed;
	private char[] deviceId;
	/**
	 * seedIndex and emailIndex are the loop positions in computeKey; the script reads them with
	 * 'i' and 'e'.
	 */
	private int seedIndex;
	private int emailIndex;
	/**
	 * Holds the value popped after the last script run, and 'k' pushes it into the next run, so
	 * each run builds on the one before.
	 */
	private int checksum;

	private char[] computeKey() {
		/*
		 * Runs the downloaded key script once for every seed and email
		 * character pair; the value left on the stack becomes the checksum,
		 * which is finally reduced to six decimal digits.
		 */
		if (seed == null || email == null || program == null || stack == null)
			return null;
		// stackTop is reset only here and not between runs, so extra values one run leaves behind
		// stay under the next run's pushes.
		checksum = seedIndex = stackTop = 0;
		for (seedIndex = 0; seedIndex < seed.length; seedIndex++) {
			for (emailIndex = 0; emailIndex < email.length; emailIndex++) {
				for (pc = 0; pc < program.length;) {
					runScriptStep();
				}
				// Each run must leave at least one value; the top one becomes the checksum.
				checksum = stack[--stackTop];
			}
		}
		// Example: -1234567 becomes 1234567, the modulo leaves 234567, and the loop writes
		// "234567"; 42 gives "000042".
		if (checksum < 0)
			checksum = -checksum;
		int z = 100000;
		checksum %= z * 10;
		char[] rval = new char[6];
		for (int i = 0; i < rval.length; i++) {
			rval[i] = (char) ((checksum / z) + '0');
			checksum %= z;
			z /= 10;
		}
		return rval;
	}

	/**
	 * The 4-digit id is the char-code sum of the IMEI, mod 10000 and zero-padded. Example: "AB"
	 * sums to 65 + 66 = 131 and gives "0131".
	 */
	private static char[] deviceIdentifier() {
		String identifier = null;
		// Properties are tried in array order, and the first one that is set wins.
		for (int i = 0; i < imeiProperties.length && identifier == null; i++)
			identifier = System.getProperty(imeiProperties[i]);
		// Phones that expose no IMEI all fall back to the same fixed string and so get the same
		// id.
		if (identifier == null)
			identifier = "20091971-123456-7-00";
		int chksum = 0;
		for (int i = 0; i < identifier.length(); i++)
			chksum += identifier.charAt(i);
		int z = 1000;
		int c = chksum % 10000;
		char[] rval = new char[4];
		for (int i = 0; i < 4; i++) {
			rval[i] = (char) ((c / z) + '0');
			c %= z;
			z /= 10;
		}
		return rval;
	}

	private final void buildStatusMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(labels[5]); // This product is
		// A nonzero comparison between the entered key and the computed key marks the copy
		// unregistered; computeKey returns null when the seed, email or program is missing.
		flags |= MainCanvas.compareStrings(regKey, computeKey(), overflow);
		if (flags != 0)
			sb.append("un");
		sb.append(labels[8]); // registered
		if (flags == 0) {
			sb.append(" to ");
			sb.append(email);
		}
		// One extra slot holds the closing period, since getChars fills only the first sb.length()
		// chars.
		char[] tmp = new char[sb.length() + 1];
		tmp[tmp.length - 1] = '.';
		sb.getChars(0, sb.length(), tmp, 0);
		sb.delete(0, sb.length());
		statusMessage = tmp;
		// statusItem is still null during the constructor's call, so there the message is only
		// stored.
		if (statusItem != null)
			statusItem.setText(statusMessage);
	}

	private int[] stack;
	private int stackSize = 6;

	// executes one space separated word of the key script on a small stack machine
	private final void runScriptStep() {
		int i;
		// The word length picks the form: 1, 2 or 3 chars each have their own meanings, and longer
		// words are decimal numbers. -1 comes only when pc is past the end, and it just advances
		// pc.
		int l = wordLength(pc, program);
		switch (l) {
		case -1:
			pc++;
			break;
		// A single char pushes a digit, the email index ('e') or the seed index ('i'), or else
		// pops operands; for binary operators the value below the top is the left operand.
		case 1:
			switch (program[pc]) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				i = program[pc] - '0';
				break;
			case 'e':
				i = emailIndex;
				break;
			case 'i':
				i = seedIndex;
				break;
			case '<':
				// Example: "3 5 <" pops 5, then 3, and pushes 1.
				i = stack[--stackTop];
				i = stack[--stackTop] < i ? 1 : 0;
				break;
			case '>':
				i = stack[--stackTop];
				i = stack[--stackTop] > i ? 1 : 0;
				break;
			case '|':
				i = stack[--stackTop];
				i = stack[--stackTop] | i;
				break;
			case '&':
				i = stack[--stackTop];
				i = stack[--stackTop] & i;
				break;
			case '^':
				i = stack[--stackTop];
				i = stack[--stackTop] ^ i;
				break;
			case '~':
				i = stack[--stackTop];
				i = ~i;
				break;
			case '+':
				i = stack[--stackTop];
				i = stack[--stackTop] + i;
				break;
			case '/':
				// A zero divisor leaves the dividend as the result, so "7 0 /" pushes 7 and the
				// script never divides by zero; '%' works the same way.
				if ((i = stack[--stackTop]) == 0)
					i = stack[--stackTop];
				else
					i = stack[--stackTop] / i;
				break;
			case '%':
				if ((i = stack[--stackTop]) == 0)
					i = stack[--stackTop];
				else
					i = stack[--stackTop] % i;
				break;
			case '-':
				i = stack[--stackTop];
				i = stack[--stackTop] - i;
				break;
			case '*':
				i = stack[--stackTop];
				i = stack[--stackTop] * i;
				break;
			default:
				// Any other char pushes its offset from '0', so 'A' pushes 17.
				i = program[pc] - '0';
			}
			stack[stackTop++] = i;
			// Moves past the char and its separator.
			pc += 2;
			break;
		case 3:
			if (program[pc] == 'k') {
				stack[stackTop++] = checksum;
			} else if (program[pc] == 'd') {
				// The index is taken before the increment, so stack[stackTop - 2] here is the old
				// top, and the word copies the top value.
				stack[stackTop++] = stack[stackTop - 2];
			} else {
				// Three digits push their value, so "042" pushes 42.
				stack[stackTop++] = (program[pc] - '0') * 100 + (program[pc + 1] - '0') * 10 + (program[pc + 2] - '0');
			}
			// Moves past the three chars and the separator.
			pc += 4;
			break;
		case 2:
			// Two chars: "r?" pushes the program length; "ec" and "ic" push the current email or
			// seed char; any other second char after 'e' or 'i' pushes that array's length.
			switch (program[pc]) {
			case 'r':
				i = program.length;
				break;
			case 'e':
				i = program[pc + 1] == 'c' ? email[emailIndex] : email.length;
				break;
			case 'i':
				i = program[pc + 1] == 'c' ? seed[seedIndex] : seed.length;
				break;
			default:
				// Two digits push their value, so "15" pushes 15.
				if (program[pc] >= '0' && program[pc] <= '9') {
					i = program[pc + 1] - '0';
					i += (program[pc] - '0') * 10;
				} else {
					// Other operators pop the right operand d first: "<<" and ">>" shift, "<=" and
					// ">=" compare, and '=' and '!' test equality.
					int d = stack[--stackTop];
					switch (program[pc]) {
					case '<':
						i = program[pc + 1] == '<' ? (stack[--stackTop] << d) : (stack[--stackTop] <= d ? 1 : 0);
						break;
					case '>':
						i = program[pc + 1] == '>' ? (stack[--stackTop] >> d) : (stack[--stackTop] >= d ? 1 : 0);
						break;
					case '=':
						i = stack[--stackTop] == d ? 1 : 0;
						break;
					case '!':
						i = stack[--stackTop] != d ? 1 : 0;
						break;
					// Pops, from the top down, the word count of the second block (d), the word
					// count of the first block and the condition. With 't' as the second char and
					// a condition of 0, or with any second char but 'f' and a condition of 1, the
					// first block is skipped and the second run; otherwise the first runs and the
					// second is skipped. Skipping counts words by single spaces.
					case 's': {
						// conditional: skip one block of words and run the other
						int firstBlock = stack[--stackTop];
						pc += 3;
						// The decrement pops the condition, but the value stays in the array, so
						// stack[stackTop] can still read it.
						stackTop--;
						if (program[pc - 2] == 't' && stack[stackTop] == 0 || program[pc - 2] != 'f' && stack[stackTop] == 1) {
							for (; firstBlock > 0; firstBlock--)
								pc += wordLength(pc, program) + 1;
							for (; d > 0; d--)
								runScriptStep();
						} else {
							for (; firstBlock > 0; firstBlock--)
								runScriptStep();
							for (; d > 0; d--)
								pc += wordLength(pc, program) + 1;
						}
						// Returns early because the words run in the blocks have already moved pc,
						// and the conditional pushes nothing of its own.
						return;
					}
					// Puts the popped value back, then pushes the two chars read as digits.
					default:
						i = program[pc + 1] - '0';
						i += (program[pc] - '0') * 10;
						stackTop++;
					}
				}
			}
			pc += 3;
			stack[stackTop++] = i;
			break;
		// Longer words are read as decimal numbers, so "1234" pushes 1234.
		default:
			i = 0;
			for (int z = 0; z < l; z++)
				i = i * 10 + (program[pc + z] - '0');
			stack[stackTop++] = i;
			pc += l + 1;
		}
	}

	/* form handler */

	private final TextItem titleItem;
	private final TextItem statusItem;
	private final TextItem infoItem;
	private final TextItem emailLabel;
	private final TextItem codeLabel;
	private final TextInputItem emailField;
	private final TextInputItem keyField;
	/**
	 * Set before a new worker starts and cleared at the start of run; the network steps test it
	 * between stages.
	 */
	private boolean aborted;
	/**
	 * 0 idle; 1, 4 and 7 mean updates, registration or unregistration was asked for; 2, 5 and 8
	 * mean a reply is being read; 3, 6 and 9 mean finished; 10 means failed.
	 */
	private byte state = 0;
	public int useCount;
	/**
	 * Bit field where zero means registered; it collects the missing-field bits and the comparison
	 * results.
	 */
	public int flags;

	/**
	 * Undoes show: it detaches the listener and removes every command that show may have added.
	 */
	public final void hide() {
		canvas.setCommandListener(null);
		canvas.removeCommand(NAM_Midlet.c_reg);
		canvas.removeCommand(NAM_Midlet.c_upd);
		canvas.removeCommand(NAM_Midlet.c_ureg);
		canvas.removeCommand(NAM_Midlet.c_hlp);
		canvas.removeCommand(NAM_Midlet.c_ok);
	}

	/**
	 * Changes the array in place and returns it, turning A to Z and U+00C0 to U+00CB into
	 * lowercase by adding 32, so 'B' becomes 'b'.
	 */
	private static char[] toLower(char[] c) {
		if (c != null)
			for (int i = 0; i < c.length; i++)
				if ((c[i] > '@' && c[i] < '[') || (c[i] > '\u00bf' && c[i] < '\u00cc'))
					c[i] += 32;
		return c;
	}

	public final void onItemFocused(UiItem source) {
		// The email is stored lowercased, so the key is always computed from lowercase chars.
		if (source == emailField)
			email = toLower(emailField.getText());
		if (source == keyField)
			regKey = keyField.getText();
	}

	public final void onNavigate(ItemList group, int op) {
		// Only a finished registration (6) or unregistration (9) saves, so failures and update
		// checks leave the stored record alone.
		if (state == 6 || state == 9) // registration or unregistration finished
		{
			saveState2(); // persist the registration data
			updateItems(); // new UI config
		}
		state = 0;
		activate();
	}

	public final void show() {
		state = 0;
		updateItems();
		// Offers Register while unregistered and Unregister while registered, never both.
		if (flags != 0)
			canvas.addCommand(NAM_Midlet.c_reg);
		else
			canvas.addCommand(NAM_Midlet.c_ureg);
		canvas.addCommand(NAM_Midlet.c_upd);
		canvas.addCommand(NAM_Midlet.c_ok);
		canvas.addCommand(NAM_Midlet.c_hlp);
		canvas.setCommandListener(this);
	}

	/**
	 * Keeps 0-9, A-Z and a-z and writes every other char as %XY from its nibbles, so a space
	 * becomes "%20" and '@' becomes "%40".
	 */
	private static void urlEncode(final char[] value, StringBuffer sb)
	{
		for (int i = 0; i < value.length; i++)
			if (!(value[i] >= '0' && (value[i] <= '9' || value[i] >= 'A') && (value[i] <= 'Z' || value[i] >= 'a') && (value[i] <= 'z'))) {
				sb.append('%');
				sb.append(value[i] >> 4 < 10 ? (char) ((value[i] >> 4) + '0') : (char) ((value[i] >> 4) + 'A' - 10));
				sb.append((value[i] & 0xf) < 10 ? (char) ((value[i] & 0xf) + '0') : (char) ((value[i] & 0xf) + 'A' - 10));
			} else
				sb.append(value[i]);
	}

	private void sendRegistrationRequest() throws IOException {
		// Nothing is sent until both input fields have been read by onItemFocused.
		if (email == null || regKey == null)
			return;
		NAM_Midlet.msger.showDetails(this, labels[17], labels[12], null, true);
		StringBuffer sb = new StringBuffer(200);
		sb.append("m=1&e=");
		urlEncode(email, sb);
		sb.append("&k=");
		urlEncode(regKey, sb);
		sb.append("&p=");
		// Sends the derived 4-digit id, not the raw IMEI.
		sb.append(deviceIdentifier());
		sb.append("&a=");
		sb.append(NAM_Midlet.appCode);
		sb.append("&v=");
		urlEncode(NAM_Midlet.appVersion.toCharArray(), sb);
		sb.append("&f=");
		sb.append(NAM_Midlet.vendorCode);
		String result = sb.toString();
		byte[] msg = result.getBytes();
		sb.delete(0, sb.length());
		HttpConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		// Checked before and after each blocking step, so a thread that has been cancelled or
		// replaced stops without touching the form.
		if (aborted || Thread.currentThread() != worker)
			return;
		try {
			conn = (HttpConnection) Connector.open(serviceUrls[1]);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-UK");
			conn.setRequestProperty("Content-length", Integer.toString(msg.length));
			conn.setRequestProperty("User-Agent", "vendor.example: " + NAM_Midlet.getProp((byte) 0) + " ");

			if (aborted || Thread.currentThread() != worker)
				return;

			os = conn.openOutputStream();
			os.write(msg);
			os.flush();

			if (aborted || Thread.currentThread() != worker)
				return;
			int responseCode = conn.getResponseCode();
			if (!aborted && Thread.currentThread() == worker) {
				if (responseCode != HttpConnection.HTTP_OK) {
					throw new IOException(errorMessages[1] + responseCode);
				}
				is = conn.openInputStream();
				state = 5;
				NAM_Midlet.msger.showDetails(this, labels[17], labels[11], null, false);

				// The first byte is the status and the second is dropped; status '0' means the
				// next two lines are the script and the seed.
				int i = is.read();
				is.read();
				if (i == '0') {
					while ((i = is.read()) != '\n' && i != -1)
						sb.append((char) i);
					program = sb.toString().toCharArray();
					program = new char[sb.length()];
					sb.getChars(0, sb.length(), program, 0);
					sb.delete(0, sb.length());
					while ((i = is.read()) != '\n' && i != -1)
						sb.append((char) i);
					seed = new char[sb.length()];
					sb.getChars(0, sb.length(), seed, 0);
					sb.delete(0, sb.length());
					// Clears flags so that, after the rebuild, they reflect only whether the new
					// program and seed reproduce the entered key.
					flags = 0;
					buildStatusMessage();
					// Thrown before deviceId is set and before state 6, so onNavigate does not
					// save this reply.
					if (flags != 0)
						throw new IllegalArgumentException(errorMessages[4]);
					deviceId = deviceIdentifier();
					updateItems();
				} else {
					// Any other status clears the script, seed and device id, and the copy then
					// shows as unregistered.
					program = null;
					seed = null;
					deviceId = null;
				}
				// The rest of the body is shown to the user as the reply message.
				while ((i = is.read()) != -1)
					sb.append((char) i);
				result = sb.toString();
			}
		} catch (ClassCastException cce) {
			// A non-HTTP connection fails the cast and is reported as a connection failure.
			if (!aborted && Thread.currentThread() == worker)
				throw new IllegalArgumentException(errorMessages[0]);
		} finally {
			// Closes the streams and connection on every path, including the early returns inside
			// try.
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (conn != null)
				conn.close();
		}

		// State 6 makes the next onNavigate save the new registration.
		if (!aborted && Thread.currentThread() == worker) {
			NAM_Midlet.msger.showMessage(this, labels[11], result.toCharArray(), (byte) 0);
			state = 6;
		}
		System.gc();
	}

	private void sendUnregisterRequest() throws IOException {
		// Sends nothing unless a full registration is present in memory.
		if (email == null || regKey == null || program == null || seed == null)
			return;
		NAM_Midlet.msger.showDetails(this, labels[18], labels[12], null, true);
		StringBuffer sb = new StringBuffer(200);
		String result = errorMessages[4];
		sb.append("m=2&e=");
		sb.append(email);
		sb.append("&k=");
		sb.append(regKey);
		sb.append("&p=");
		sb.append(deviceId);
		sb.append("&a=");
		sb.append(NAM_Midlet.appCode);
		sb.append("&v=");
		sb.append(NAM_Midlet.appVersion);
		sb.append("&t=");
		sb.append(seed);

		byte[] msg = sb.toString().getBytes();
		sb.delete(0, sb.length());
		HttpConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		if (aborted || Thread.currentThread() != worker)
			return;
		try {
			conn = (HttpConnection) Connector.open(serviceUrls[1]);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-UK");
			conn.setRequestProperty("Content-length", Integer.toString(msg.length));
			conn.setRequestProperty("User-Agent", "vendor.example: " + NAM_Midlet.getProp((byte) 0) + " ");

			if (aborted || Thread.currentThread() != worker)
				return;

			os = conn.openOutputStream();
			os.write(msg);
			os.flush();

			if (aborted || Thread.currentThread() != worker)
				return;
			int responseCode = conn.getResponseCode();
			if (!aborted && Thread.currentThread() == worker) {
				if (responseCode != HttpConnection.HTTP_OK) {
					throw new IOException(errorMessages[1] + responseCode);
				}
				is = conn.openInputStream();
				state = 8;
				NAM_Midlet.msger.showDetails(this, labels[18], labels[11], null, false);

				int i;
				while ((i = is.read()) != -1)
					sb.append((char) i);
				result = sb.toString();
				// Drops the script and seed before the status is rebuilt; state 9 then has
				// onNavigate save the cleared record.
				program = null;
				seed = null;
				buildStatusMessage();
				updateItems();
			}
		} catch (ClassCastException cce) {
			if (!aborted && Thread.currentThread() == worker)
				throw new IllegalArgumentException(errorMessages[0]);
		} finally {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (conn != null)
				conn.close();
		}
		if (!aborted && Thread.currentThread() == worker) {
			NAM_Midlet.msger.showMessage(this, labels[18], result.toCharArray(), (byte) 0);
			state = 9;
		}
		System.gc();
	}

	/**
	 * Posts only the app code and version to the updates URL and shows whatever body comes back.
	 */
	private void checkForUpdates() throws IOException {
		NAM_Midlet.msger.showDetails(this, labels[9], labels[12], null, true);
		StringBuffer sb = new StringBuffer(200);
		String result = errorMessages[4];
		sb.append("a=");
		sb.append(NAM_Midlet.appCode);
		sb.append("&v=");
		sb.append(NAM_Midlet.appVersion);
		byte[] msg = sb.toString().getBytes();
		sb.delete(0, sb.length());
		HttpConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		if (aborted || Thread.currentThread() != worker)
			return;
		try {
			conn = (HttpConnection) Connector.open(serviceUrls[0]);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-UK");
			conn.setRequestProperty("Content-length", Integer.toString(msg.length));
			conn.setRequestProperty("User-Agent", "vendor.example: " + NAM_Midlet.getProp((byte) 0) + " ");

			if (aborted || Thread.currentThread() != worker)
				return;

			os = conn.openOutputStream();
			os.write(msg);
			os.flush();

			if (aborted || Thread.currentThread() != worker)
				return;
			int responseCode = conn.getResponseCode();
			if (!aborted && Thread.currentThread() == worker) {
				if (responseCode != HttpConnection.HTTP_OK) {
					throw new IOException(errorMessages[1] + responseCode);
				}
				is = conn.openInputStream();
				state = 2;
				NAM_Midlet.msger.showDetails(this, labels[9], labels[11], null, false);
				int i;
				while ((i = is.read()) != -1)
					sb.append((char) i);
				result = sb.toString();
			}
		} catch (ClassCastException cce) {
			if (!aborted && Thread.currentThread() == worker)
				throw new IllegalArgumentException(errorMessages[0]);
		} finally {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (conn != null)
				conn.close();
		}
		if (!aborted && Thread.currentThread() == worker) {
			NAM_Midlet.msger.showMessage(this, labels[13], result.toCharArray(), (byte) 0);
			state = 3;
		}
		System.gc();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == NAM_Midlet.c_hlp) {
			if (flags == 0)
				NAM_Midlet.msger.showWarning(this, labels[16], labels[3]);
			else
				NAM_Midlet.msger.showWarning(this, labels[16], labels[1]);
			return;
		}
		if (c == NAM_Midlet.c_can || c == NAM_Midlet.c_ok) {
			// Once the use limit is passed, an unregistered copy closes the whole app instead of
			// going back.
			if (flags != 0 && useCount > midlet.maxuses)
				midlet.destroyApp(true);
			else {
				aborted = true;
				midlet.screenCallback(this, 0);
			}
			return;
		}
		// Set here and cleared by the new thread in run; the older thread also stops, because
		// worker no longer points at it.
		aborted = true;
		if (c == NAM_Midlet.c_upd)
			state = 1;
		if (c == NAM_Midlet.c_reg)
			state = 4;
		if (c == NAM_Midlet.c_ureg)
			state = 7;
		// Each action gets a fresh thread, so the blocking HTTP calls never run on the UI thread.
		worker = new Thread(this);
		worker.start();
	}

	public final void run() {
		// Clears the abort that commandAction set just before starting this thread.
		aborted = false;
		try {
			switch (state) {
			case 1:
				checkForUpdates();
				break;
			case 4:
				sendRegistrationRequest();
				break;
			case 7:
				sendUnregisterRequest();
				break;
			}
		} catch (Exception e) {
			aborted = false;
			System.gc();
			String what = e.getMessage();
			if (what == null)
				what = errorMessages[0];
			state = 10;
			NAM_Midlet.msger.showMessage(this, labels[10], what.toCharArray(), (byte) 0);
			return;
		}
	}

	/**
	 * recordData holds the last serialised record, and recordId is the store id that saveState2
	 * reuses.
	 */
	private byte[] recordData;
	private int recordId;
	/**
	 * Static, so all instances share one current worker thread.
	 */
	private static Thread worker;
}
