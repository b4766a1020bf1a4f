/*
 * Polls kubectl until the pods whose listing line contains a given name reach a ready or completed
 * state, hit an error state or run out of time, then ends the JVM with a status code. main reads
 * seven positional arguments and passes them to checkPodStatus. checkPodStatus loops by calling
 * runProcess, which runs a bash pipeline and gathers its output lines, and then checkStatus, which
 * reads the name, ready and status columns and updates the deployed and upgraded sets that are
 * kept from one poll to the next. The static option field is shared by all of these and can be
 * switched to "-u" partway through. With "-j", the finally block also prints each container's logs
 * before exiting.
 */
package com.zaldetra.container.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class PodChecker {
        
    /**
     * Set when the class loads, so the timeout also counts time spent in retries inside
     * runProcess.
     */
    private static final long startTime = System.currentTimeMillis();
    
    /**
     * Pod statuses that make checkStatus abort at once.
     */
    private static final Set<String> errorSet = new HashSet<String>();
    
    /**
     * Mode flag read by checkStatus and by the finally block in checkPodStatus; checkStatus may
     * overwrite it.
     */
    private static String option = null;

    
    static {
        errorSet.add("CrashLoopBackOff");
        errorSet.add("InvalidImageName");
        errorSet.add("Unknown");
        errorSet.add("Error");
    }
    
    public static void main(String[] args) {     
    	// The positions are fixed: name, current count, desired count, mode, flag, minutes,
    	// namespace.
    	if(args.length != 7) {
    		System.out.println("Error while passing the arugments.");
    		System.out.println("Usage: podChecker.jar <podName> <currentPodCount> <desiredPodCount> <options -d|-u|-j> -t <timeout in mins>  <namespace>");
    		System.exit(1);
    	}
    	String podName = args[0];     
        int currentPodCount = Integer.parseInt(args[1]);
        int desiredPodCount = Integer.parseInt(args[2]);
        
        option = args[3];
        // Default of 300 minutes, which is 18,000,000 ms.
        long timeout = 300*60*1000;
        
        // Get timeout
        if(args.length > 4 && args[4] != null) {
        	args[4].equals("-t");
        	if(args[5] != null) {
        		// Converts minutes to milliseconds, for example "10" becomes 600,000.
        		timeout = Integer.parseInt(args[5])*60*1000;
        	}
        }
        
        String nameSpace = args[6];        
        checkPodStatus(podName, currentPodCount, desiredPodCount, timeout, nameSpace);
    }
    
    private static void checkPodStatus(String podName, int currentPodCount, int desiredPodCount, long timeout, String nameSpace) {
        // The minute count is reused with an "s" suffix, so a 10-minute timeout gives kubectl
        // --request-timeout=10s.
        String orgTime = String.valueOf(timeout/1000/60);
        // grep matches the pod name anywhere in a line, and awk keeps the NAME, READY and STATUS
        // columns.
        String cmd = "kubectl --request-timeout=" + orgTime + "s get pods --namespace=" + shellQuote(nameSpace) + " | grep " + shellQuote(podName) + " | awk '{print $1, $2, $3}'";

        // These sets live across every poll, so pods seen earlier still count toward success.
        Set<String> deployedPod = new HashSet<String>();
        Set<String> upgradedPod = new HashSet<String>();
        int exitCode = 0;
        int isDone = 0;
        // A desired count of zero means there is nothing to wait for, so the program exits with 0
        // before any kubectl call.
        if(desiredPodCount == 0) {
        	System.out.println("Pod count is 0, not running pod checker.");
        	System.exit(0);
        }else if(desiredPodCount < 0) {
        	System.out.println("ERROR: Pod count is negative.");
        	System.exit(1);
        }

        try {            
            // An empty listing is tolerated while retry counts down from 12 to 1, which is about
            // one minute at 5-second sleeps; the 13th empty poll sets isDone to 3.
            int retry = 12;
            System.out.println("Command [ " + cmd + " ] Timeout (min) [ " + timeout/1000/60 + " ]");     	
            while (isDone == 0) {
                // Checked before each poll. The exception reaches the Throwable catch and gives
                // exit code 1.
                if (System.currentTimeMillis() - startTime > timeout) {
                    isDone = 3;
                    throw new TimeoutException("Podchecker timeout");
                }

                List<String> podList = new ArrayList<String>();
                StringBuilder output = runProcess(cmd, podList);
                
                if(podList.size() > 0) {
                    System.out.println(output.toString());
                    // checkStatus returns 0 to keep polling, 1 for success or 2 for an error; 3 is
                    // set only in this method.
                    isDone = checkStatus(currentPodCount, desiredPodCount, deployedPod, upgradedPod, podList, podName);
                    if (isDone == 0)
                        Thread.sleep(5*1000);
                }else {
                	isDone = checkStatus(currentPodCount, desiredPodCount, deployedPod, upgradedPod, podList, podName);
                	if(isDone == 0 && retry <= 0) {
                            System.out.println("Error: Pod not found!");
           		    isDone = 3;
                	}
                	retry--;
           		Thread.sleep(5*1000);
                }
            }

            if (isDone == 1) {
                exitCode = 0;
            }else if (isDone > 1) {
                exitCode = 1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println("InterruptedException:  " + e);
            exitCode = 1;
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("Exception:  " + t);
            exitCode = 1; 
        } finally {
           // Logs are dumped unless the loop ended by timeout or pod-not-found. Here podName is
           // used as an exact pod name, not as a grep pattern.
           if(option.equals("-j") && isDone < 3) {
		String containerCmd = "kubectl --request-timeout="+ orgTime + "s get pod " + shellQuote(podName) + " -o=jsonpath='{.spec.containers[*].name}' --namespace=" + shellQuote(nameSpace) + " | tr ' ' '\\n'";
		System.out.println("Command [ " + containerCmd + " ]");
		List<String> containerList = new ArrayList<String>();
                StringBuilder output = runProcess(containerCmd, containerList);

		if(containerList.size() > 0) {
			for(String container: containerList) { 
				String logsCmd = "kubectl --request-timeout="+ orgTime + "s logs " + shellQuote(podName) + " -c " + shellQuote(container) + " --namespace="+ shellQuote(nameSpace);
				System.out.println("Command [ " + logsCmd + " ]");
				output = runProcess(logsCmd, null);				
				System.out.println(" Pod : [" +  podName + "] Container : [" + container + "]");
				System.out.println(output.toString());				
			}
		}		
           }
            
            // Exiting in finally makes every path, including caught exceptions, end with exitCode.
            System.exit(exitCode);
        }
    }
    
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'', so a'b becomes
     * 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
    
    /**
     * Reruns the command until bash exits with 0. Every stdout line is appended to output and, if
     * given, to list. Lines from attempts that exited non-zero stay in both.
     */
    private static StringBuilder runProcess(String cmd, List<String> list) {
    	StringBuilder output = new StringBuilder();
    	
        ProcessBuilder builder = new ProcessBuilder();
        builder.command("bash", "-c", cmd);
             
        boolean status = true;
        int delayInMilliSec = 5000;
        int count = 0;
        while(status) {
        	// 120 failed attempts at 5 seconds each is about 10 minutes, after which the JVM exits
        	// with 2.
        	if(count == 120) {
        		System.out.println("ERROR: Retry timeout  [" + cmd + "]");
        		System.exit(2);
        	}
        	try {        		
	            Process process = builder.start();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	            String line;
	            while ((line = reader.readLine()) != null) {
	            	output.append(line + "\n");
	            	if(list!=null) {
	            		list.add(line);
	            	}
	            }
	            reader.close();
	            
	            // bash reports the exit status of the last pipeline command, so a grep that finds
	            // nothing still ends with awk's 0 and returns empty output.
	            int exitVal = process.waitFor();
	            if (exitVal == 0) {
	            	return output;
	            }
        	}catch(IOException e){
        		System.out.println("ERROR: IOException, Failed running [" + cmd +  "] Reason: " + e.getMessage());  
        	}catch(InterruptedException e) {
          		System.out.println("ERROR: InterruptedException, Failed running [" + cmd + "] Reason: " + e.getMessage());
            }
        	count++;
        	System.out.println("Retry command  [" + cmd + "] count [" + count + "]");
        	try {
        		Thread.sleep(delayInMilliSec);
        	}catch(InterruptedException e) {
            	System.out.println("ERROR: Error while thread sleep " + e.getMessage());        		
        	}
        }
        return output;
    }
    
    private static int checkStatus(int currentPodCount, int desiredPodCount, Set<String> deployedPod, Set<String> upgradedPod, List<String> podList, String podName) throws InterruptedException {
        int isDone = 0;

        // In "-d" mode, success requires the upgraded set to reach the desired count as well.
        if(option.equals("-d")) {
            currentPodCount = desiredPodCount;
        }
        
        for(String status: podList) {
            // Assumes at least three whitespace-separated columns. A shorter line throws, and the
            // exception ends the run through the Throwable catch in checkPodStatus.
            String[] splitStr = status.split("\\s+");
            String pod = splitStr[0];
            String ready = splitStr[1];
            String stat = splitStr[2];

            if (errorSet.contains(stat)) {
                System.out.println("Error while deploying pod " + pod);
                throw new InterruptedException("Error while deploying pod " + pod);
            } else if(stat.equalsIgnoreCase("Completed") && podList.size() == desiredPodCount && podList.stream().allMatch(line -> line.split("\\s+")[2].equalsIgnoreCase("Completed"))) {
                System.out.println("Successfully upgraded " + pod);
                isDone = 1;                                        
    	    } else if(stat.equals("Running")) {
                System.out.println("Running  " + pod + " Option: " + option);
                // READY looks like "2/2"; equal halves mean every container is ready, while "1/2"
                // is skipped.
                String token[] = ready.split("/");
                if(token.length != 2) {
                    System.out.println("Error while deploying pod");
                    throw new InterruptedException("Error while deploying pod " + pod);
                }

                if(token[0].equals(token[1])) {
                    deployedPod.add(pod);
                   if(option.equals("-d")){
                       upgradedPod.add(pod);
                   }
                }
            } else if(stat.equals("Terminating")) {
                if(option.equals("-u")) {
                    deployedPod.remove(pod);
                    upgradedPod.add(pod);
                }else {
                    option = "-u";
                }

                System.out.println("Terminating  " + pod + " Option: " + option);                    
            } else if(stat.equals("Error")) {
                isDone = 2;
                System.out.println("Error  " + pod);
            }
        }
        
        System.out.println("deployedPod:   " + deployedPod.size() + " upgradedPod: " + upgradedPod.size());  
        // For example, with "-u", current 2 and desired 3, success needs 3 fully ready pods in
        // deployedPod and 2 pods seen terminating in upgradedPod.
        if(desiredPodCount == deployedPod.size() && currentPodCount == upgradedPod.size()) {
            for(String pod: deployedPod) {
                System.out.println("Sucessfully deployed pod " + pod);
            }
            isDone = 1;
        }

        if(option.equals("-j") && podList.isEmpty() && podName.contains("smart-reporting-db-upgrade")) {
          isDone = 1;
        }
        
        return isDone;
    }
}
