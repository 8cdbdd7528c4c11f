/*
 * Sets up a probe identified by its serial number with fixed imaging values: 128 scan lines of 512
 * samples, four-entry gain, focus and zoom tables and a unit curve. It then loads named presets,
 * each pairing a gain with a zoom.
 */
package app.imaging;

public class WmpProbe extends VideoSource
{
	public WmpProbe(String serialNumber)
	{
		super(serialNumber);
		this.parseName("WMP");
		ProbeSettings.ImageParams imageParams=this.imageParams;
		imageParams.focusDepth=16.0f;
		imageParams.apertureAngle=1.3962634f;
		imageParams.scanLines=128;
		imageParams.sampleCount=512;
		imageParams.gainThresholds[0]=280;
		imageParams.gainThresholds[1]=392;
		imageParams.gainThresholds[2]=450;
		imageParams.gainThresholds[3]=512;
		imageParams.focusDistances[0]=100;
		imageParams.focusDistances[1]=140;
		imageParams.focusDistances[2]=160;
		imageParams.focusDistances[3]=180;
		// ColorMapper divides each entry of this table by 256 to get its grey level.
		imageParams.curveTable=CurveTables.buildCurve(1.0f);
		imageParams.sampleRate=2222222.0f;
		imageParams.zoomThresholds[0]=1;
		imageParams.zoomThresholds[1]=1;
		imageParams.zoomThresholds[2]=1;
		imageParams.zoomThresholds[3]=1;
		// Keys are stored as spelled here, so lookups must match them exactly; 'abdomen' has the
		// highest gain at 80, and 'kidney' has the lowest, gain 40 with zoom 1.
		this.parsePresets("{'abdomen':{'gain':80,'zoom':3},"
				+"'gynecology':{'gain':60,'zoom':2},"
				+"'obstertric':{'gain':60,'zoom':2},"
				+"'cardiac':{'gain':60,'zoom':2},"
				+"'urology':{'gain':60,'zoom':2},"
				+"'kidney':{'gain':40,'zoom':1}}");
	}
}
