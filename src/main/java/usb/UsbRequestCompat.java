package usb;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Sets the private buffer and length fields of {@link UsbRequest} through reflection
 * before queueing the request.
 */
public class UsbRequestCompat extends UsbRequest {

  @Override
  public boolean queue(ByteBuffer buffer, int length) {
    try {
      // Fields are looked up by name on UsbRequest itself. If either is missing, queue throws a
      // RuntimeException instead of returning false.
      Field mBuffer = UsbRequest.class.getDeclaredField("mBuffer");
      Field mLength = UsbRequest.class.getDeclaredField("mLength");

      mBuffer.setAccessible(true);
      mLength.setAccessible(true);

      // Both fields are set before super.queue runs.
      mBuffer.set(this, buffer);
      mLength.set(this, length);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return super.queue(buffer, length);
  }
}
