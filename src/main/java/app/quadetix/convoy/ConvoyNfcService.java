package app.quadetix.convoy;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Makes the phone look like an NFC "Type 4" tag carrying one URL record, so another phone can
 * read the invite link by simply tapping. The NDEF file stays <em>empty</em> until {@link #setLink}
 * is called with a non-empty link; without it the service answers every command with "not found".
 *
 * <p>Implements just enough of the NFC Forum Type 4 Tag Operation (version 2.0) to be readable:
 * select the NDEF application, select the capability container and NDEF files, and read binary.
 * There is no writing. The payload is a single well-known {@code U} record.
 *
 * <p>There is one shared, static NDEF file that every service instance reads; a link set with
 * {@link #setLink} applies to all of them.
 */
public class ConvoyNfcService extends HostApduService
{
  // NDEF Tag Application AID.
  public static final byte[] SELECT_NDEF_APP =
      {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xD2, (byte) 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
  /**
   * File IDs compared against the two data bytes of a SELECT by file ID. NDEF_FILE_ID must match
   * the ID written into the capability container's control TLV.
   */
  public static final byte[] CC_FILE_ID = {(byte) 0xE1, 0x03};
  public static final byte[] NDEF_FILE_ID = {(byte) 0xE1, 0x04};

  /**
   * Status words sent as the whole response to SELECT and to refused commands. READ BINARY appends
   * 90 00 after its data itself.
   */
  public static final byte[] OK = {(byte) 0x90, 0x00};
  public static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
  public static final byte[] WRONG_PARAMS = {0x6B, 0x00};
  public static final byte[] NOT_ALLOWED = {0x69, (byte) 0x86};

  /**
   * Caps each READ BINARY reply and is advertised as MLe/MLc. It must stay below 256, because
   * capabilityContainer writes only its low byte.
   */
  private static final int MAX_READ = 240;

  // The current NDEF file (length-prefixed), or null when there is no link to advertise.
  // Volatile so readers on other threads see the latest link.
  @Nullable
  public static volatile byte[] sNdefFile;

  public boolean mAppSelected;
  public byte[] mSelected;

  /**
   * Advertises {@code link} as this device's NFC tag URL, or stops emulation when {@code link}
   * is null/empty.
   */
  public static void setLink(@Nullable String link)
  {
    if (link == null || link.isEmpty())
    {
      sNdefFile = null;
      return;
    }
    // Example: a 300-byte message gives NLEN bytes 0x01, 0x2C, then the message.
    final byte[] message = new NdefMessage(NdefRecord.createUri(Uri.parse(link))).toByteArray();
    final byte[] file = new byte[message.length + 2]; // NLEN is a 16-bit big-endian length prefix
    file[0] = (byte) (message.length >> 8);
    file[1] = (byte) message.length;
    System.arraycopy(message, 0, file, 2, message.length);
    // Published only once fully built, so a reader never sees a partly filled file.
    sNdefFile = file;
  }

  @Override
  public byte[] processCommandApdu(byte[] apdu, Bundle extras)
  {
    // Read the volatile field once, so the whole command works on one snapshot.
    final byte[] ndef = sNdefFile;
    // Without a link even the application select fails, so readers see no tag. Four bytes are the
    // minimum CLA/INS/P1/P2 header.
    if (ndef == null || apdu == null || apdu.length < 4)
      return NOT_FOUND;

    // Only the first 12 bytes are compared, so a trailing Le byte is accepted. Reselecting the
    // application clears any selected file.
    if (apdu.length >= SELECT_NDEF_APP.length
        && java.util.Arrays.equals(java.util.Arrays.copyOf(apdu, SELECT_NDEF_APP.length), SELECT_NDEF_APP))
    {
      mAppSelected = true;
      mSelected = null;
      return OK;
    }
    if (!mAppSelected)
      return NOT_FOUND;

    final byte ins = apdu[1];
    // SELECT by file ID (P1 = 00) with Lc = 2; length >= 7 guarantees apdu[5] and apdu[6] exist.
    // P2 is not checked.
    if (ins == (byte) 0xA4 && apdu[2] == 0x00 && apdu.length >= 7 && apdu[4] == 0x02)
    {
      final byte[] fileId = {apdu[5], apdu[6]};
      // The selected file is a snapshot. A later setLink does not change what an ongoing read
      // returns until the file is selected again.
      if (java.util.Arrays.equals(fileId, CC_FILE_ID))
        mSelected = capabilityContainer(ndef.length);
      else if (java.util.Arrays.equals(fileId, NDEF_FILE_ID))
        mSelected = ndef;
      else
        return NOT_FOUND;
      return OK;
    }
    if (ins == (byte) 0xB0)
    {
      if (mSelected == null)
        return NOT_FOUND;
      // Offset is P1:P2 big-endian; P1 = 0x01, P2 = 0x00 gives 256.
      final int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
      // A missing or zero Le means 256 bytes.
      final int le = apdu.length >= 5 ? (apdu[4] & 0xFF) : 0;
      final int length = le == 0 ? 256 : le;
      // An offset equal to the length is allowed and returns only 90 00.
      if (offset > mSelected.length)
        return WRONG_PARAMS;
      // Example: 300-byte file, offset 240, Le 0 gives min(256, 240, 60) = 60 bytes.
      final int count = Math.min(Math.min(length, MAX_READ), mSelected.length - offset);
      final byte[] response = new byte[count + 2];
      System.arraycopy(mSelected, offset, response, 0, count);
      response[count] = (byte) 0x90;
      response[count + 1] = 0x00;
      return response;
    }
    // Every other instruction, including writes, is refused.
    return NOT_ALLOWED;
  }

  @Override
  public void onDeactivated(int reason)
  {
    // The next reader must select the application again.
    mAppSelected = false;
    mSelected = null;
  }

  // Type 4 Tag capability container: version 2.0, 240-byte MLe/MLc, one read-only NDEF file (E104).
  public static byte[] capabilityContainer(int ndefLength)
  {
    // ndefLength includes the 2-byte NLEN prefix and is stored as the maximum NDEF file size (low
    // 16 bits). CCLEN 15 matches the 15 bytes listed.
    return new byte[]{
        0x00, 0x0F,                     // CCLEN = 15
        0x20,                           // mapping version 2.0
        0x00, (byte) MAX_READ,       // MLe = 240
        0x00, (byte) MAX_READ,       // MLc = 240
        0x04, 0x06, (byte) 0xE1, 0x04, // NDEF file control TLV
        (byte) (ndefLength >> 8), (byte) ndefLength,
        0x00, (byte) 0xFF               // read allowed, write never
    };
  }
}
