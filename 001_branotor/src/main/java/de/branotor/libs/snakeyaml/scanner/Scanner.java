package de.branotor.libs.snakeyaml.scanner;

import de.branotor.libs.snakeyaml.tokens.Token;

/**
 * Token source for parsing: peekToken leaves the token queued, getToken consumes it, checkToken
 * tests it against several IDs.
 */
public interface Scanner {
 
  /**
   * Check whether the next token is one of the given types.
   *
   * @return <tt>true</tt> if the next token can be assigned to a variable of the given type.
   *         Returns <tt>false</tt> if no more tokens are available.
   */
  boolean checkToken(Token.ID... choices);

  /**
   * Return the next token, but do not delete if from the stream.
   *
   * @return The token that will be returned on the next call to {@link #getToken()}
   */
  Token peekToken();

  /**
   * Return the next token, and remove it from the stream.
   *
   * @return The token that was next in line.
   */
  Token getToken();

  void resetDocumentIndex();
}
