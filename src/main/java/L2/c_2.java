package L2;

/**
 * The argument type of app.sms.Registrant.c.
 */
public interface c_2 {
}
