/*
 * Stand-in for the method server's part in running a method: loads the class, hands it the "-name value" arguments
 * and the output writer, and prints the return code.
 *   java -cp <class path> stub.methodserver.RunMethod <class name> [-name value ...]
 */
package stub.methodserver;

import java.io.PrintWriter;
import java.util.Arrays;

import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;

public class RunMethod
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.out.println("usage: RunMethod <class name> [-name value ...]");
            System.exit(2);
        }
        IDfMethod method = (IDfMethod) Class.forName(args[0]).newInstance();
        PrintWriter writer = new PrintWriter(System.out, true);
        int result = method.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(
                (String[]) Arrays.copyOfRange(args, 1, args.length)), writer);
        writer.flush();
        System.out.println("Return code: " + result);
        System.exit(result == 0 ? 0 : 1);
    }
}
