/*
 * Starts from the base status packet and sets bit 0x10 of byte 2 when highlightEnabled is true.
 */
package app.imaging;

public class FlaggedScanner extends ProtocolDevice
{
	public boolean highlightEnabled;

	@Override
	public byte[] buildStatusPacket(int pollCount)
	{
		byte[] packet=super.buildStatusPacket(pollCount);
		if(this.highlightEnabled)
		{
			packet[2]=(byte)(packet[2]|0x10);
		}
		return(packet);
	}
}
