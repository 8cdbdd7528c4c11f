package app.imaging;

/**
 * Type of ScanSession.state; nothing reads it.
 */
public class SessionState
{
}
