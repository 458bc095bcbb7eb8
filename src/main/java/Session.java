/**
 * The player's account as the game server knows it.
 */
final class Session
{
    /**
     * One shared instance, made when the class loads.
     */
    static Session instance = new Session();
    // the account's number, given by the server when the account is registered
    int accountSeq;
}
