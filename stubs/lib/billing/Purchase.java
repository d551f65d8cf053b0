// Stands in for the store billing library's purchase; the app only passes it along.
package lib.billing;

public class Purchase {
}
