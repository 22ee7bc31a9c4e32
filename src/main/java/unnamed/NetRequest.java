package unnamed;

public class NetRequest {
}
