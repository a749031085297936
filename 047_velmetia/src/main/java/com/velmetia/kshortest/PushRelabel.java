/*
 * Computes a maximum flow with the push-relabel method, in two phases. maxFlow saturates the
 * source's out-edges in initialize, then takes nodes with excess from the bucket queue and
 * discharges them: it pushes along residual out-edges, or back along in-edges that carry flow, to
 * lower-labelled nodes, and relabels when excess remains. In phase 1 labels are residual distances
 * to the sink, kept up by globalRelabel and a gap step. Once no node with excess can reach the
 * sink, phase 2 labels the cut-off nodes by their distance back to the source with
 * relabelFromSource, so the remaining excess returns there. verifyMaxFlow checks the result before
 * it is copied to the caller's map.
 */
package com.velmetia.kshortest;

import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.util.Stopwatch;

class PushRelabel {
    private Node[] nodes;
    private Edge[] edges;
    /**
     * Labels by node index. nodeCount means cut off from the sink in phase 1, and maxLabel marks
     * dead nodes until relabelFromSource reaches them.
     */
    private int[] labels;
    /**
     * Inflow minus outflow per node index. The source goes negative after saturation, and the sink
     * collects the flow value.
     */
    private int[] excess;
    /**
     * Working flow per edge index, kept within capacity, which holds the scaled bound in place of
     * Integer.MAX_VALUE.
     */
    private int[] flow;
    private int[] capacity;
    /**
     * Number of nodes on each label below nodeCount in phase 1, rebuilt by each globalRelabel and
     * used by the gap step.
     */
    private int[] labelCounts;
    private int nodeCount;
    private int edgeCount;
    private Node source;
    private Node sink;
    private Graph network;
    /**
     * 1 while pushing toward the sink, 2 while returning excess to the source.
     */
    private int phase;
    /**
     * 2*nodeCount-1, the label given to dead nodes and the size passed to the BucketQueue built in
     * initialize.
     */
    private int maxLabel;
    /**
     * Largest finite capacity, replaced by the scaled infinite bound when any capacity is
     * Integer.MAX_VALUE.
     */
    private int maxCapacity;
    private NodeQueue buckets;
    /**
     * False after setBuckets, so initialize keeps the supplied queue instead of building a
     * BucketQueue.
     */
    private boolean ownsBuckets;
    /**
     * Nodes found cut off from the sink when phase 2 starts; each later phase-2 global relabel
     * resets them to maxLabel.
     */
    private NodeList deadNodes;
    /**
     * Work list for the breadth-first searches in globalRelabel, relabelFromSource and the gap
     * step.
     */
    private NodeList activeNodes;
    private Statistics statistics;
    private boolean hasInfinite;
    private final static int infinity;
    /**
     * globalUpdateFactor times edgeCount: the number of edge inspections between periodic global
     * relabels.
     */
    private int relabelInterval;

    // inspections per edge between two global relabels
    private int globalUpdateFactor;

    /**
     * Inspection count at which the next periodic global relabel runs, advanced by relabelInterval
     * each time. With factor 5 and 20 edges, it runs after 100, 200 and so on.
     */
    private int workCounter; 

    static {
        infinity = Integer.MAX_VALUE;
    }

    /**
     * Counters for one maxFlow run, read through describeStatistics.
     */
    static class Statistics {
        int pushes;

        int inspections;

        int relabels;

        int globalRelabels;

        int gaps;

        private Stopwatch timer;

        private String timeString;

        {
            timer = new Stopwatch();
        }

        /**
         * Called at the start of every maxFlow, so counts and time never carry over between runs.
         */
        public void reset(){
            pushes = 0;
            inspections = 0;
            relabels = 0;
            globalRelabels = 0;
            gaps = 0;
            timeString = "0";
            timer.start();
            timer.reset();
        }

        /**
         * Captures the elapsed time as text; maxFlow calls it both on the early return and at the
         * normal end.
         */
        public void recordTime(){
            timeString = timer.toString();
        }

        public String toString(){
            return
                "\nMaxFlow-Statistics:\n"+
                "   Time: "+timeString+"\n"+
                "   Pushes: "+pushes+"\n"+
                "   Inspections: "+inspections+"\n"+
                "   Relabels: "+relabels+"\n"+
                "   GlobalRelabels: "+globalRelabels+"\n"+
                "   Gaps: "+gaps;
        }
        
    }


    {
        globalUpdateFactor = 5;
    }

    public PushRelabel(){
        statistics = new Statistics();
        ownsBuckets = true;
    }


    public String describeStatistics(){
        return statistics.toString();
    }

    public int getGlobalUpdateFactor(){
        return globalUpdateFactor;
    }

    public void setGlobalUpdateFactor(int factor){
        this.globalUpdateFactor = factor;
    }

    /**
     * Supplies an external queue that receives the same node-label keys as the built-in one. Only
     * the constructor sets ownsBuckets to true, so the queue stays in use for all later runs.
     */
    void setBuckets(NodeQueue buckets){
        this.ownsBuckets = false;
        this.buckets = buckets;
    }
	
    /**
     * Returns the flow value into t and writes each edge's flow into the flow map. A capacity of
     * Integer.MAX_VALUE counts as infinite, and a flow that reaches the scaled bound is reported
     * as Integer.MAX_VALUE. Negative capacities and s == t throw GraphException.
     */
    public int maxFlow(Graph G,
                       Node s,
                       Node t,
                       AttributeMap edgeCap,
                       EdgeIntMap flow){
        int flag = Config.flag;
        this.statistics.reset();
		if (t == s) {
            throw new GraphException("source == sink");
        }
		// With no edge leaving s or entering t, no flow can pass: 0 is returned and the flow map
		// is left unwritten.
		if ((s.outDegree() == 0)
			|| (t.inDegree() == 0)) {
            this.statistics.recordTime();
			return 0;
        }

        this.initialize(G,s,t,edgeCap);
        BLOCKING_FLOW_LOOP:
        while (true) {
            Node v = buckets.poll();
            // The queue is drained. In phase 2 this ends the run; in phase 1 it means no node with
            // excess can still reach the sink.
            if (v == null) {
                if (this.phase == 2) {
                    break BLOCKING_FLOW_LOOP;
                } else {
                    // Exact distances are recomputed from scratch. Nodes still at nodeCount cannot
                    // reach the sink, so they become dead, move to maxLabel, and then get labels
                    // by their distance back to the source.
                    for (int i = 0; i < nodeCount; i++) {
                        this.labels[i] = nodeCount;
                        if (flag != 0) break;
                    }
                    this.globalRelabel();

                    for (int i = 0; i < nodeCount; i++) {
                        if (flag != 0) break;
                        if (labels[i] == nodeCount) {
                            deadNodes.add(nodes[i]);
                            labels[i] = this.maxLabel;
                        }
                    }
                        
                    this.phase=2;
                    this.relabelFromSource();
                }
                continue BLOCKING_FLOW_LOOP;
            }
            
            // Discharges v. Every path through the body ends with a continue of the outer loop, so
            // it runs once per polled node. A polled sink is skipped, since its excess is the
            // result.
            discharge:
            for (int v_index = v.index();
                 v != this.sink;
                 v_index = v.index()){
                
                int v_level = this.labels[v_index];
                if (v_level == nodeCount
                    && this.phase == 1)
                    // node is cut off from the sink
                    continue BLOCKING_FLOW_LOOP;
                
                int v_excess = this.excess[v_index];

                // Lowest label among neighbours that have residual capacity but are not below v; a
                // relabel sets v to one above it.
                int minLevelChange = infinity;
                
                /* Push z.B. Pseudoflow von einem Knoten zu
                   * allen Nachbarn, welche unter dem eigenen Level liegen */
                if (this.labels[v_index] < nodeCount){
                    for(EdgeCursor c = v.outEdges();
                        c.ok();
                        c.next())  {
                        this.statistics.inspections++;

                        Edge e = c.edge();
                        int e_index = e.index();
                        int residual = this.capacity[e_index] - this.flow[e_index];
                        if (residual == 0)
                            continue;
                        
                        Node w = e.target();
                        int w_index = w.index();
                        int w_level = this.labels[w_index];
                        // A push may go to any lower-labelled neighbour, not only one exactly a
                        // level down. A neighbour with zero excess is queued first so it is
                        // discharged later.
                        if (w_level < v_level){
                            this.statistics.pushes++;
                            if (this.excess[w_index] == 0)
                                this.buckets.pushWithKey(w,w_level);
                            
                            // If the residual takes all the excess, it is pushed and the scan
                            // stops; otherwise the edge is saturated and the scan goes on. For
                            // example, excess 8 and residual 5 move 5 and leave 3 on v.
                            if (v_excess <= residual) {
                                this.excess[w_index] += v_excess;
                                this.flow[e_index] += v_excess;
                                v_excess = 0;
                                break;
                            } 
                            
                            // else
                            this.excess[w_index] += residual;
                            this.flow[e_index] += residual;
                            v_excess -= residual;
                            continue;
                        } 
                        
                        // else bring possible minimum to w_level:
                        if (w_level < minLevelChange)
                            minLevelChange = w_level;
                        if (flag != 0) break;
                    }
                }
                // Remaining excess cancels flow on in-edges, returning it to their sources when
                // those are lower-labelled.
                if (v_excess > 0){
                    for(EdgeCursor c = v.inEdges();
                        c.ok();
                        c.next())  {
                        this.statistics.inspections++;
                        
                        Edge e = c.edge();
                        int e_index = e.index();
                        if (this.flow[e_index] == 0)
                            continue;
                        
                        Node w = e.source();
                        int w_index = w.index();
                        int w_level = this.labels[w_index];
                        if (w_level < v_level){
                            // push:
                            this.statistics.pushes++;
                            if (excess[w_index] == 0) {
                                buckets.pushWithKey(w,w_level);
                            }
                            if (v_excess <= this.flow[e_index]) {
                                this.flow[e_index] -= v_excess;
                                this.excess[w_index] += v_excess;
                                v_excess = 0;
                                break;
                            } else {
                                this.excess[w_index] += this.flow[e_index];
                                v_excess -= this.flow[e_index];
                                this.flow[e_index] = 0;
                            }
                        } else if (w_level < minLevelChange)
                            minLevelChange = w_level;
                        if (flag != 0) break;
                    }
                }

                this.excess[v_index] = v_excess;
                 
                if (v_excess > 0) {
                    // Excess is left: either a periodic global relabel is due, or v is relabelled.
                    if (this.statistics.inspections > this.workCounter){

                        this.workCounter += this.relabelInterval;
                        this.statistics.globalRelabels++;
                        
                        // The queue is cleared because globalRelabel and relabelFromSource
                        // re-queue each node they label that has excess.
                        this.buckets.clear();
                        if (this.phase == 1){ // Phase1
                            for (int i = 0; i < nodeCount; i++){
                                this.labels[i] = nodeCount;
                                if (flag != 0) break;
                            }
                            
                            this.globalRelabel();
                            // An empty queue after the global relabel means no node with excess
                            // reaches the sink, so phase 1 ends exactly as in the drained case.
                            if (this.buckets.isEmpty()){
                                for (int i = 0; i < nodeCount; i++){
                                    if (labels[i] == nodeCount) {
                                        deadNodes.add(nodes[i]);
                                        labels[i] = maxLabel;
                                    }
                                    if (flag != 0) break;
                                }
                                this.phase = 2;
                                this.relabelFromSource();
                            }
                        } else {
                            // Dead nodes go back to maxLabel so that relabelFromSource can measure
                            // their distance from the source again.
                            for(NodeCursor c = deadNodes.nodes();
                                c.ok();
                                c.next()) {
                                this.labels[c.node().index()] = maxLabel;
                                if (flag != 0) break;
                            }
                            this.relabelFromSource();
                        }
                        continue BLOCKING_FLOW_LOOP;
                    }
                    else {	
                        this.statistics.relabels++;

                        if (this.phase == 1) {
                            // Every phase-1 relabel first removes v from its old label's count. If
                            // that label empties, or the lowest neighbour label is nodeCount-1 or
                            // more, v gets nodeCount. For example, with 6 nodes, a minimum of 5
                            // would give label 6 anyway.
                            if (--labelCounts[v_level] == 0 ||
                                minLevelChange >= nodeCount - 1){
                                // now here is a gap:
                                this.labels[v_index] = nodeCount;

                                // If every residual neighbour is already at nodeCount, there is no
                                // one else to relabel.
                                if (minLevelChange >= nodeCount)
                                    continue BLOCKING_FLOW_LOOP;
                                
                                this.activeNodes.add(v);
                                // Breadth-first search from v over residual arcs: out-edges with
                                // spare capacity, and in-edges with flow. Each node reached below
                                // nodeCount leaves its label count and is set to nodeCount. gaps
                                // counts the nodes popped here.
                                for (boolean dummy = this.activeNodes.isEmpty();
                                     ! dummy;
                                     dummy = this.activeNodes.isEmpty()) { 
                                    // here we do BFS to reach all vertices on the farer side of the gap
                                    v = this.activeNodes.popNode();
                                    v_index = v.index();
                                    ++(this.statistics.gaps);
                                    for(EdgeCursor c = v.outEdges();
                                        c.ok();
                                        c.next())  {
                                        Edge e = c.edge();
                                        int e_index = e.index();
                                        Node w = e.target();
                                        int w_index = w.index();
									
                                        if ((this.flow[e_index] < capacity[e_index])
                                            && (labels[w_index] < nodeCount)) {
                                            activeNodes.add(w);
                                            labelCounts[labels[w_index]]--;
                                            labels[w_index] = nodeCount;
                                        }
                                        if (flag != 0) break;
                                    }
                                    for(EdgeCursor c = v.inEdges();
                                        c.ok();
                                        c.next())  {
                                        Edge e = c.edge();
                                        int e_index = e.index();
                                        Node w = e.source();
                                        int w_index = w.index();
									
                                        if ((this.flow[e_index] > 0)
                                            && (labels[w_index] < nodeCount)) {
                                            activeNodes.add(w);
                                            labelCounts[labels[w_index]]--;
                                            labels[w_index] = nodeCount;
                                        }
                                        if (flag != 0) break;
                                    }
                                }
                                continue BLOCKING_FLOW_LOOP;
                            }
                            
                            // Ordinary phase-1 relabel. Here minLevelChange is below nodeCount-1,
                            // so the new label and its labelCounts index stay below nodeCount.
                            this.labels[v_index]  = minLevelChange+1;
                            ++(this.labelCounts[minLevelChange+1]);
                            this.buckets.push(v,minLevelChange+1);
                            continue BLOCKING_FLOW_LOOP;
                        }
                        else {
                            // Phase 2 relabels without label counts or gap checks.
                            this.labels[v_index] = minLevelChange+1;
                            this.buckets.push(v,minLevelChange+1);
                            continue BLOCKING_FLOW_LOOP;
                        }
                    }
                }
                // All excess was pushed; v is finished.
                continue BLOCKING_FLOW_LOOP;
            }
        }
        // A failed check is only reported on standard error; the flow is still written and
        // returned.
        if (!this.verifyMaxFlow())
            System.err.println("checkMaxFlow failed !");

        for (int e_index = 0;
             e_index < edgeCount;
             e_index++) {
            // Only scaled infinite edges can carry exactly the bound, because it exceeds every
            // finite capacity; such flows are reported as Integer.MAX_VALUE.
            if (this.hasInfinite && this.flow[e_index] == this.maxCapacity){
                flow.setInt(edges[e_index],Integer.MAX_VALUE);
            } else {
                flow.setInt(edges[e_index],this.flow[e_index]);
            }
            if (flag != 0) break;
        }
        this.statistics.recordTime();
        int t_index = t.index();
        
        // A sink excess at or above the bound needs flow through an infinite edge and is reported
        // as infinite.
        if (this.hasInfinite &&  this.excess[t_index] >= this.maxCapacity)
            return Integer.MAX_VALUE;
        
        return this.excess[t_index];
    }
    

    /**
     * Builds fresh per-run arrays, scales infinite capacities, saturates the source's out-edges
     * and computes the first exact labels. Only the supplied bucket queue and the update factor
     * carry over between runs.
     */
    private void initialize(Graph graph_in, Node source_in,
                            Node sink_in, AttributeMap capacity_in){
        int flag = Config.flag;
        this.network = graph_in;
        this.source = source_in;
        this.sink = sink_in;
        this.nodeCount = this.network.nodeCount();
        this.edgeCount = this.network.edgeCount();
		
        // For 6 nodes this is 11. Dead nodes carry this label until relabelFromSource reaches
        // them.
        this.maxLabel = 2*nodeCount-1;

        this.phase=1;
	
        this.nodes = this.network.getNodeArray();
        this.edges = new Edge[edgeCount];
        this.labels = new int[nodeCount];
        this.excess = new int[nodeCount];
        this.flow = new int[edgeCount];
        this.capacity = new int[edgeCount];
	
        if (this.ownsBuckets)
            this.buckets = new BucketQueue(this.maxLabel);

        this.activeNodes = new NodeList();
        this.deadNodes = new NodeList();
	
        this.relabelInterval = globalUpdateFactor*edgeCount;
        this.workCounter = this.relabelInterval;

        EdgeCursor ce = network.edges();
        this.maxCapacity = 0;
        this.hasInfinite = false;
        // Each edge is stored at its own index, so edges, capacity and flow line up.
        for (int e_index = 0; 
             ce.ok();
             ce.next())  {
            Edge e = ce.edge();
            e_index = e.index();
            int c = capacity_in.getInt(e);
            if(c < 0)
                throw new GraphException("found negative capacity");
            
            // Integer.MAX_VALUE marks an infinite edge and does not raise maxCapacity.
            if (c == Integer.MAX_VALUE)
                this.hasInfinite = true;
            else if (c > this.maxCapacity)
                this.maxCapacity = c;
            this.edges[e_index] = e;
            this.capacity[e_index] = c;
            if (flag != 0) break;
        }
		
        // for extremal high capacities, put in a tight bound:
        if (this.hasInfinite){
            // Infinite capacities become (largest finite capacity * edgeCount) + 1, which exceeds
            // the sum of all finite capacities. For example, max 7 with 10 edges gives 71. The
            // bound is computed as a long and rejected when it does not fit in an int.
            long scaled = (long) this.maxCapacity * this.edgeCount + 1;
            if (scaled > Integer.MAX_VALUE)
                throw new RuntimeException("MaxFlow Error:  Integer-Overflow by infinity scaling!");
            this.maxCapacity = (int) scaled;
            for(int e_index = 0; e_index < edgeCount; e_index++){
                if (this.capacity[e_index] == Integer.MAX_VALUE)
                    this.capacity[e_index] = this.maxCapacity;
                if (flag != 0) break;
            }
        }
		
        // Warns when saturating every source edge at maxCapacity could leave int range; with 3
        // out-edges the limit is Integer.MAX_VALUE/3. outDegree is nonzero here because maxFlow
        // returns early otherwise.
        if (Integer.MAX_VALUE/source.outDegree() < this.maxCapacity)
            System.err.println("Warning: Integer-Overflow possible!");

        // saturate all out-edges of source
        EdgeCursor es = source.outEdges();
        for(int e_index = 0;
            es.ok();
            es.next())  {
            Edge e = es.edge();
            e_index = e.index();
            if ((this.capacity[e_index]!=0)) {
                this.flow[e_index]   = this.capacity[e_index];
                this.excess[e.target().index()] += this.capacity[e_index];
                this.excess[source.index()]  -= this.capacity[e_index];
            }
            if (flag != 0) break;
        }
        // Every label starts at nodeCount, meaning unreached, because globalRelabel only labels
        // nodes at nodeCount or above.
        for (int v_index = 0;
             v_index < nodeCount;
             v_index++){

            labels[v_index]=nodeCount;
            if (flag != 0) return;
        }
        globalRelabel();
    }



    /**
     * Breadth-first search backward from the sink over the residual graph: w gets v's label plus
     * one if it can send flow to v, either along an unsaturated edge w->v or by cancelling flow on
     * v->w. Only nodes at nodeCount or above are labelled, so callers reset labels first.
     * labelCounts is rebuilt from scratch, and labelled nodes with excess are queued.
     */
    private void globalRelabel(){
        int flag = Config.flag;

        this.activeNodes.add(sink);
        int t_index = sink.index();
        labels[t_index] = 0;
        labelCounts = new int[nodeCount];
        labelCounts[0] = 1;
        while (! activeNodes.isEmpty()){
            Node v = activeNodes.popNode();
            int v_level = labels[v.index()]+1;
            // relabel all vertices, which one can reach residually TO v:
            for (EdgeCursor A = v.outEdges();
                 A.ok();
                 A.next()) {
                Edge a = A.edge();
                int a_index = a.index();
                if (flow[a_index] != 0) {
                    Node w = a.target();
                    int w_index = w.index();
                    if ((labels[w_index] >= nodeCount)) {
                        labels[w_index] = v_level;
                        activeNodes.add(w);
                        labelCounts[v_level]++;
                        if ((excess[w_index] > 0))
                            buckets.push(w,v_level);
                    }
                }
                if (flag != 0) break;
            }
            for (EdgeCursor A = v.inEdges();
                 A.ok();
                 A.next()) {
                Edge a = A.edge();
                int a_index = a.index();
                if (capacity[a_index] != flow[a_index]) {
                    Node w = a.source();
                    int w_index = w.index();
                    if ((labels[w_index] >= nodeCount)) {
                        labels[w_index] = v_level;
                        activeNodes.add(w);
                        labelCounts[v_level]++;
                        if ((excess[w_index] > 0))
                            buckets.push(w,v_level);
                    }
                }
                if (flag != 0) return;
            }
        }
    }

    /**
     * Breadth-first search from the source, which takes label nodeCount, along edges that carry
     * flow; each target can return flow to v and gets v's label plus one. Only nodes at maxLabel
     * are relabelled, and those with excess are queued. A dead node two flow edges from the source
     * gets nodeCount+2.
     */
    private void relabelFromSource() {
        int flag = Config.flag;

        this.activeNodes.add(this.source);
        this.labels[this.source.index()] = this.nodeCount;
		
        while (! this.activeNodes.isEmpty() ) {
            Node v = this.activeNodes.popNode();
            int v_level = this.labels[v.index()]+1;
		
            /* relabel all vertices, which are reacheable
             * by a (virtual)reversed pseudoflow from source */
            EdgeCursor c = v.outEdges();
            for(;
                c.ok();
                c.next())  {
                Edge e = c.edge();
                int e_index = e.index();
                if (flow[e_index] != 0) {
                    Node w = e.target();
                    int w_index = w.index();
                    if (labels[w_index] == this.maxLabel){
                        labels[w_index]=v_level;
                        if (this.excess[w_index]>0)
                            buckets.push(w,v_level);
                        activeNodes.add(w);
                    }
                }
                if (flag != 0) return;
            }
        }
    }


    /**
     * Checks the final flow and returns false at the first failure, with a message on standard
     * error. Each edge flow must lie in [0, capacity], each node other than the source and sink
     * must have zero net flow, and the sink must be unreachable from the source in the residual
     * graph.
     */
    private boolean verifyMaxFlow(){
        int flag = Config.flag;
        
        // Net flow is recomputed from the edge flows alone, independently of the excess array.
        int[] ex = new int[nodeCount];
        int v_index;
        for(int e_index = 0; e_index<edgeCount; e_index++)  {
            if(flow[e_index]<0 ||
                flow[e_index]>capacity[e_index])
            {
                System.err.println("checkMaxFlow: found wrong flow value!");
                return false;
            }
            v_index = edges[e_index].source().index();
            int w_index = edges[e_index].target().index();
            ex[v_index] -= flow[e_index];
            ex[w_index] += flow[e_index];
            if (flag != 0) break;
        }

        for(v_index = 0; v_index<nodeCount; v_index++){
            if(nodes[v_index]!=source
               && nodes[v_index]!=sink
               && ex[v_index]!=0)
            {
                System.err.println("checkMaxFlow: found wrong excess!");
                return false;
            }
            if (flag != 0) break;
        }


        /* checks, that no augmenting path anymore exists
           by tracking step by step all vertices, which can be reached
           starting at source, buffer them in List todo */
        boolean[] done = new boolean[nodeCount];
        NodeList todo = new NodeList();
        todo.add(source);
        done[source.index()] = true;

        do {
            Node v = todo.popNode();
            v_index = v.index();
            for(EdgeCursor c = v.outEdges();
                c.ok();
                c.next())  {
                Edge e = c.edge();
                int e_index = e.index();
                Node w = e.target();
                int w_index = w.index();
                if(flow[e_index]<capacity[e_index]
                   &&
                   !done[w_index]){
                    done[w_index] = true;
                    todo.add(w);
                }
                if (flag != 0) break;
            }
            for(EdgeCursor c = v.inEdges();
                c.ok();
                c.next())  {
                Edge e = c.edge();
                int e_index = e.index();
                Node w = e.source();
                int w_index = w.index();
                if(flow[e_index]>0
                   &&
                   !done[w_index]){
                    done[w_index] = true;
                    todo.add(w);
                }
                if (flag != 0) break;
            }
        } while ( ! todo.isEmpty() );
	
        // A reachable sink means an augmenting path remains, so the flow is not maximal.
        if (done[sink.index()]) {
            System.err.println("checkMaxFlow: t reachable from s!");
            return false;
        }
        return true;
    }
}
