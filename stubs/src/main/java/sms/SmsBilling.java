/*
 * Stand-in for the operator's premium SMS billing, which can't be had here. It sends nothing and
 * answers unpaid unless a test's own call sets paid.
 */
package sms;

public final class SmsBilling {
   public static boolean paid;

   public static boolean send(String text, String number) {
      return paid;
   }
}
