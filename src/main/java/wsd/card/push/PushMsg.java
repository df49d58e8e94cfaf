/*
 * An empty class with no fields or behaviour.
 */
package wsd.card.push;

public class PushMsg {
}
