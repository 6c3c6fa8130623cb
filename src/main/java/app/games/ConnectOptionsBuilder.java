/*
 * Builder for ConnectOptions. It produces a type of 9 and the package name set by setPackageName,
 * and both setters return the builder for chaining.
 */
package app.games;

public final class ConnectOptionsBuilder {
    private String packageName;

    private int type = 9;

    /**
     * packageName stays null if setPackageName was never called.
     */
    public final ConnectOptions build() {
        return new ConnectOptions(type, packageName, null);
    }

    public final ConnectOptionsBuilder setPackageName(String str) {
        packageName = str;

        return this;
    }

    public final ConnectOptionsBuilder setType(int i) {
        this.type = 9;

        return this;
    }

    ConnectOptionsBuilder(OptionsBuilderMarker marker) {
    }
}
