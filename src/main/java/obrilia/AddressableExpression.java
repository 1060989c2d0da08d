package obrilia;

/**
 * Marks expressions that can be passed to an "&" expression (AddressExpression).
 */
public interface AddressableExpression {

}
