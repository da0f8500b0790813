package webreader;

// One actor of the credits, with the role played where it is known.
public class actor {
    public String role;
    public String actorName;

    public actor() {
    }

    public actor(String actorName) {
        this.actorName = actorName;
    }
}
