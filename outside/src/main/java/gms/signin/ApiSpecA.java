/*
 * Builder subclass that passes null options to the ClientBuilder constructor.
 */
package gms.signin;

final class ApiSpecA extends ClientBuilder {

    ApiSpecA() {
        super(null);
    }
}
