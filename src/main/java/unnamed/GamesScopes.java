/*
 * Holds one OAuth scope constant; the private constructor blocks instances.
 */
package unnamed;

@Keep
@Keep2
public final class GamesScopes
{

  @Keep
  public static final String FIRST_PARTY_SCOPE = "https://www.googleapis.com/auth/games.firstparty";

  private GamesScopes()
  {
  }
}
