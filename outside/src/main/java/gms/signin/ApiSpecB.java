/*
 * Builder subclass that passes null options to the ClientBuilder constructor.
 */
package gms.signin;

final class ApiSpecB extends ClientBuilder {

    ApiSpecB() {
        super(null);
    }
}
