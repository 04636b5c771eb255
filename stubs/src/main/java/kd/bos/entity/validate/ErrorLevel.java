// Stand-in for the host platform: severity of an operation / validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
