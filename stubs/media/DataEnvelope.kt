// Stand-in for the Twitter SDK's v2 DataEnvelope (not served by any registry here): the "data" wrapper of a v2 answer.
package media

class DataEnvelope<T>(val data: T?)
