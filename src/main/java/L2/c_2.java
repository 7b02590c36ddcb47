package L2;

/**
 * The argument type of a_2.c.
 */
public interface c_2 {
}
