/*
 * Command-line client that maps one command word to one control web service operation at
 * AiServiceInfo.WSCtlUrl and calls it. Each pair of commands starts or stops one processing job,
 * and several command names differ from the operation names they send, such as startKeyword
 * sending startProcessingShingles. The first element of the reply is parsed as an integer, and a
 * success line is printed only when it is above zero. A zero or negative reply prints nothing, and
 * an unknown command prints the usage line.
 */
package ai.client.migrate;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;

public class PoolProcessClient {
    public static void main(String[] argv) {
        // Only argv[0] selects the command; startMatrix also reads argv[1].
        if (argv.length < 1) {
            System.out.println("Please specify start or stop");
            return;
        }

        String cmd = argv[0];
        AiServiceCall call = new AiServiceCall();
        String[] result;
        // Commands are matched case-sensitively with equals, so "StartKeyword" falls through to
        // the usage message.
        if (cmd.equals("startKeyword")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingShingles");
            // A reply whose first element is not an integer makes parseInt throw
            // NumberFormatException.
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopKeyword")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopProcessingShingles");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else if (cmd.equals("startFactor")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingFactors");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopFactor")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopProcessingFactors");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else if (cmd.equals("startNodes")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingNodes");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopNodes")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopProcessingNodes");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else if (cmd.equals("startStructure")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingStructs");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopStructure")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopProcessingStructs");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else if (cmd.equals("startNodeset")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingNodeset");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopNodeset")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopProcessingNodeset");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else if (cmd.equals("startArticle")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingArticle");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopArticle")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopProcessingArticle");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else if (cmd.equals("startMatrix")) {
            // The second argument is the category and is passed to the service as the operation's
            // parameter, so this command needs at least two arguments.
            String category = argv[1];
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingMatrix", category);
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopMatrix")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopProcessingMatrix");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else if (cmd.equals("startStackingArticle")) {
            // Both stacking commands send the fixed parameter "all" rather than a value taken from
            // the command line.
            result = call.callWS(AiServiceInfo.WSCtlUrl, "startPreprocessingArticle", "all");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully started");
        } else if (cmd.equals("stopStackingArticle")) {
            result = call.callWS(AiServiceInfo.WSCtlUrl, "stopPreprocessingArticle", "all");
            if (Integer.parseInt(result[0]) > 0)
                System.out.println("Successfully stopped");
        } else {
            System.out.println("Please specify start or stop");
        }
    }
}
