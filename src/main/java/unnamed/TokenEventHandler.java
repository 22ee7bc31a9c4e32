/*
 * Turns token-entry callbacks into a single completion. An error fails the listener, and a token
 * in state 4 that the validator does not consider expired completes it with the token string,
 * validity and timestamp. A true return tells the caller that this handler delivered an outcome.
 */
package unnamed;

public final class TokenEventHandler implements EntryStateListener {
  public final TokenValidator semanticTokenConsumer;
  public final CompletionListener completionListener;

  public TokenEventHandler(TokenValidator semanticTokenConsumer, CompletionListener completionListener) {
    this.semanticTokenConsumer = semanticTokenConsumer;
    this.completionListener = completionListener;
  }

  @Override
  public final boolean onError(Exception e) {
    this.completionListener.fail(e);
    return true;
  }

  @Override
  public final boolean onToken(TokenEntry token) {
    if (token.state == 4
      && !this.semanticTokenConsumer.isExpired(token)) {
      String content = token.authToken;

      // A ready token without a string is logged and ignored, which leaves the listener pending.
      if (content == null) {
        Logger3.log("Null token");
        return false;
      }

      TokenResult completion = new TokenResult(content, token.validity, token.timestamp);

      this.completionListener.complete(completion);
      return true;
    }

    return false;
  }
}
